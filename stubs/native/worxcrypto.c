/*
 * Stand-in for the absent native crypto library libworxcrypto.so, which no registry serves: the
 * native methods of com.pelvaro.work.MAM.encryption.WorxCrypto (FIPS mode, hashes, random bytes,
 * AES, password-based encryption and the secret vaults). Each one forwards its arguments to the
 * static method of stubs/native/java/standin/worxcrypto/WorxCryptoStandIn.java that does the work
 * with the JDK's crypto; an exception that method throws reaches WorxCrypto's caller.
 * PBDecryptNativeLegacy is left out: WorxCrypto never calls it. build/android.sh compiles this
 * file for the machine at hand into target/native.
 */
#include <jni.h>

#define STAND_IN "standin/worxcrypto/WorxCryptoStandIn"
#define FN(name) Java_com_pelvaro_work_MAM_encryption_WorxCrypto_##name

static jmethodID method(JNIEnv *env, jclass *cls, const char *name, const char *sig)
{
    *cls = (*env)->FindClass(env, STAND_IN);
    return *cls ? (*env)->GetStaticMethodID(env, *cls, name, sig) : NULL;
}

#define FORWARD(kind, fail, name, sig, ...) \
    jclass cls; \
    jmethodID m = method(env, &cls, name, sig); \
    return m ? (*env)->CallStatic##kind##Method(env, cls, m, __VA_ARGS__) : fail

JNIEXPORT jint JNICALL FN(nativeSetFipsMode)(JNIEnv *env, jclass c, jint state)
{
    FORWARD(Int, 0, "setFipsMode", "(I)I", state);
}

JNIEXPORT jbyteArray JNICALL FN(nativePerformHash)(JNIEnv *env, jclass c, jint shatype, jbyteArray input)
{
    FORWARD(Object, NULL, "performHash", "(I[B)[B", shatype, input);
}

JNIEXPORT jboolean JNICALL FN(nativeFillWithRandom)(JNIEnv *env, jclass c, jbyteArray buffer)
{
    FORWARD(Boolean, JNI_FALSE, "fillWithRandom", "([B)Z", buffer);
}

JNIEXPORT jbyteArray JNICALL FN(nativeEncryptOrDecrypt)(JNIEnv *env, jclass c, jbyteArray data,
        jboolean encrypt, jbyteArray key, jbyteArray iv)
{
    FORWARD(Object, NULL, "encryptOrDecrypt", "([BZ[B[B)[B", data, encrypt, key, iv);
}

JNIEXPORT jbyteArray JNICALL FN(PBEncryptNative)(JNIEnv *env, jclass c, jbyteArray data, jbyteArray salt,
        jint count, jcharArray password)
{
    FORWARD(Object, NULL, "pbEncrypt", "([B[BI[C)[B", data, salt, count, password);
}

JNIEXPORT jbyteArray JNICALL FN(PBDecryptNative)(JNIEnv *env, jclass c, jbyteArray data, jbyteArray salt,
        jint count, jcharArray password)
{
    FORWARD(Object, NULL, "pbDecrypt", "([B[BI[C)[B", data, salt, count, password);
}

JNIEXPORT jlong JNICALL FN(create)(JNIEnv *env, jclass c, jstring location, jstring name, jcharArray password)
{
    FORWARD(Long, 0, "create", "(Ljava/lang/String;Ljava/lang/String;[C)J", location, name, password);
}

JNIEXPORT jlong JNICALL FN(open)(JNIEnv *env, jclass c, jstring location, jstring name, jcharArray password)
{
    FORWARD(Long, 0, "open", "(Ljava/lang/String;Ljava/lang/String;[C)J", location, name, password);
}

JNIEXPORT jboolean JNICALL FN(close)(JNIEnv *env, jclass c, jlong vault)
{
    FORWARD(Boolean, JNI_FALSE, "close", "(J)Z", vault);
}

JNIEXPORT jboolean JNICALL FN(wipe)(JNIEnv *env, jclass c, jstring location, jstring name)
{
    FORWARD(Boolean, JNI_FALSE, "wipe", "(Ljava/lang/String;Ljava/lang/String;)Z", location, name);
}

JNIEXPORT jboolean JNICALL FN(update)(JNIEnv *env, jclass c, jstring location, jstring name,
        jcharArray oldPassword, jcharArray newPassword)
{
    FORWARD(Boolean, JNI_FALSE, "update", "(Ljava/lang/String;Ljava/lang/String;[C[C)Z",
            location, name, oldPassword, newPassword);
}

JNIEXPORT jbyteArray JNICALL FN(getValue)(JNIEnv *env, jclass c, jlong vault, jstring name)
{
    FORWARD(Object, NULL, "getValue", "(JLjava/lang/String;)[B", vault, name);
}

JNIEXPORT jboolean JNICALL FN(setValue)(JNIEnv *env, jclass c, jlong vault, jstring name, jbyteArray data)
{
    FORWARD(Boolean, JNI_FALSE, "setValue", "(JLjava/lang/String;[B)Z", vault, name, data);
}

JNIEXPORT jboolean JNICALL FN(deleteItem)(JNIEnv *env, jclass c, jlong vault, jstring name)
{
    FORWARD(Boolean, JNI_FALSE, "deleteItem", "(JLjava/lang/String;)Z", vault, name);
}
