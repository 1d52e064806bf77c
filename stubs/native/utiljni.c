/*
 * Stand-in for the absent native library libutil-jni.so, which no registry serves: the one native
 * method of com.pelvaro.work.common.JNIUtil, is64BitDevice, answered from the pointer size of the
 * machine it was built for (the app's library is built for each ABI, so it tells the ABI the app
 * runs as). build/android.sh compiles this file for the machine at hand into target/native.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_pelvaro_work_common_JNIUtil_is64BitDevice(JNIEnv *env, jclass c)
{
    return sizeof(void *) == 8 ? JNI_TRUE : JNI_FALSE;
}
