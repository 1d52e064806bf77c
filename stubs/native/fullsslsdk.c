/*
 * Stand-in for the TLS SDK's native library (libfullsslsdk.so), which no registry serves. Each native
 * method of the SDK that the app calls (socket factory, socket, its input and output streams, the
 * policy SslsdkConfig) is exported here under its JNI name and handed on to a static method of
 * standin.tlssdk.TlsSdkStandIn (stubs/native/java), which does the work with the platform's TLS
 * engine and certificate checks. Instance methods pass their object first, static ones do not.
 * build/android.sh compiles it for the machine at hand.
 */
#include <jni.h>
#include <stdarg.h>

static jclass standIn;

/* The stand-in class, found through the loader of the class whose native method runs. */
static jmethodID target(JNIEnv *env, const char *name, const char *sig)
{
    if (standIn == NULL) {
        jclass found = (*env)->FindClass(env, "standin/tlssdk/TlsSdkStandIn");
        if (found == NULL) {
            return NULL;
        }
        standIn = (*env)->NewGlobalRef(env, found);
        (*env)->DeleteLocalRef(env, found);
    }
    return (*env)->GetStaticMethodID(env, standIn, name, sig);
}

static void callVoid(JNIEnv *env, const char *name, const char *sig, ...)
{
    va_list args;
    jmethodID m = target(env, name, sig);
    if (m == NULL) {
        return;
    }
    va_start(args, sig);
    (*env)->CallStaticVoidMethodV(env, standIn, m, args);
    va_end(args);
}

#define CALL(type, kind, none) \
static type call##kind(JNIEnv *env, const char *name, const char *sig, ...) \
{ \
    va_list args; \
    type result; \
    jmethodID m = target(env, name, sig); \
    if (m == NULL) { \
        return none; \
    } \
    va_start(args, sig); \
    result = (*env)->CallStatic##kind##MethodV(env, standIn, m, args); \
    va_end(args); \
    return result; \
}

CALL(jint, Int, -3)
CALL(jboolean, Boolean, JNI_FALSE)
CALL(jobject, Object, NULL)

/* The JNI name of the SDK's native method: SDK(CitrixSSLSocket, nativeHandshake) is
 * Java_com_pelvaro_sdk_ssl_androidnative_CitrixSSLSocket_nativeHandshake. */
#define SDK(owner, method) Java_com_pelvaro_sdk_ssl_androidnative_##owner##_##method

/* CitrixSSLSocketFactory */
JNIEXPORT void JNICALL SDK(CitrixSSLSocketFactory, nativeEnableDebug)(JNIEnv *env, jclass cls, jboolean a)
{
    callVoid(env, "enableDebug", "(Z)V", a);
}
JNIEXPORT void JNICALL SDK(CitrixSSLSocketFactory, nativeFeatureCtrl)(JNIEnv *env, jclass cls, jint a, jint b)
{
    callVoid(env, "featureCtrl", "(II)V", a, b);
}
JNIEXPORT jboolean JNICALL SDK(CitrixSSLSocketFactory, nativeSetFIPSMode)(JNIEnv *env, jclass cls, jint a)
{
    return callBoolean(env, "setFipsMode", "(I)Z", a);
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocketFactory, nativeGetFIPSMode)(JNIEnv *env, jclass cls)
{
    return callInt(env, "getFipsMode", "()I");
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocketFactory, nativeInitNative)(JNIEnv *env, jclass cls, jlong a, jobjectArray b, jint c)
{
    return callInt(env, "initNative", "(J[Ljava/lang/Object;I)I", a, b, c);
}
JNIEXPORT jboolean JNICALL SDK(CitrixSSLSocketFactory, nativeKeystoreSetRoot)(JNIEnv *env, jclass cls, jstring a)
{
    return callBoolean(env, "keystoreSetRoot", "(Ljava/lang/String;)Z", a);
}
JNIEXPORT jobject JNICALL SDK(CitrixSSLSocketFactory, nativeGetSessionID)(JNIEnv *env, jclass cls, jlong a)
{
    return callObject(env, "getSessionId", "(J)[B", a);
}
JNIEXPORT jobject JNICALL SDK(CitrixSSLSocketFactory, nativeGetPeerCerts)(JNIEnv *env, jclass cls, jlong a)
{
    return callObject(env, "getPeerCerts", "(J)[[B", a);
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocketFactory, nativeTerminate)(JNIEnv *env, jclass cls)
{
    return callInt(env, "terminate", "()I");
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocketFactory, nativeSetIdentity)(JNIEnv *env, jclass cls, jlong a, jbyteArray b, jbyteArray c)
{
    return callInt(env, "setIdentity", "(J[B[B)I", a, b, c);
}

/* CitrixSSLSocket */
JNIEXPORT jint JNICALL SDK(CitrixSSLSocket, nativeContextInitialise)(JNIEnv *env, jobject self)
{
    return callInt(env, "contextInitialise", "(Ljava/lang/Object;)I", self);
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocket, nativeContextSetParams)(JNIEnv *env, jobject self, jlong a, jboolean b, jobject c)
{
    return callInt(env, "contextSetParams", "(Ljava/lang/Object;JZLjava/lang/Object;)I", self, a, b, c);
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocket, nativeHandshake)(JNIEnv *env, jobject self, jlong a)
{
    return callInt(env, "handshake", "(Ljava/lang/Object;J)I", self, a);
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocket, nativeContextDestroy)(JNIEnv *env, jobject self)
{
    return callInt(env, "contextDestroy", "(Ljava/lang/Object;)I", self);
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocket, nativeDoCertEnumeration)(JNIEnv *env, jobject self, jlong a)
{
    return callInt(env, "doCertEnumeration", "(Ljava/lang/Object;J)I", self, a);
}
JNIEXPORT jobject JNICALL SDK(CitrixSSLSocket, nativeGetActiveCipher)(JNIEnv *env, jobject self)
{
    return callObject(env, "getActiveCipher", "(Ljava/lang/Object;)Ljava/lang/String;", self);
}
JNIEXPORT jobject JNICALL SDK(CitrixSSLSocket, nativeGetActiveProtocol)(JNIEnv *env, jobject self)
{
    return callObject(env, "getActiveProtocol", "(Ljava/lang/Object;)Ljava/lang/String;", self);
}
JNIEXPORT jobject JNICALL SDK(CitrixSSLSocket, nativeGetCipherByPriority)(JNIEnv *env, jobject self, jint a)
{
    return callObject(env, "getCipherByPriority", "(Ljava/lang/Object;I)Ljava/lang/String;", self, a);
}
JNIEXPORT jint JNICALL SDK(CitrixSSLSocket, nativeGetSessionByteOverhead)(JNIEnv *env, jclass cls, jlong a)
{
    return callInt(env, "getSessionByteOverhead", "(J)I", a);
}

/* CitrixSSLInputStream */
JNIEXPORT jint JNICALL SDK(CitrixSSLInputStream, decryptInto)(JNIEnv *env, jobject self, jlong a, jbyteArray b, jint c, jint d)
{
    return callInt(env, "decryptInto", "(Ljava/lang/Object;J[BII)I", self, a, b, c, d);
}

/* CitrixSSLOutputStream */
JNIEXPORT jint JNICALL SDK(CitrixSSLOutputStream, encryptData)(JNIEnv *env, jobject self, jlong a, jbyteArray b, jint c, jint d, jbyteArray e)
{
    return callInt(env, "encryptData", "(Ljava/lang/Object;J[BII[B)I", self, a, b, c, d, e);
}
JNIEXPORT jint JNICALL SDK(CitrixSSLOutputStream, generateClose)(JNIEnv *env, jobject self, jlong a, jbyteArray b)
{
    return callInt(env, "generateClose", "(Ljava/lang/Object;J[B)I", self, a, b);
}

/* SslsdkConfig */
JNIEXPORT void JNICALL SDK(SslsdkConfig, nativePolicyAddCA)(JNIEnv *env, jobject self, jbyteArray a)
{
    callVoid(env, "policyAddCA", "(Ljava/lang/Object;[B)V", self, a);
}
JNIEXPORT jint JNICALL SDK(SslsdkConfig, nativePolicySet2ForContext)(JNIEnv *env, jobject self, jlong a, jint b, jbyteArray c, jint d)
{
    return callInt(env, "policySet2ForContext", "(Ljava/lang/Object;JI[BI)I", self, a, b, c, d);
}
JNIEXPORT jint JNICALL SDK(SslsdkConfig, nativePolicySetClientCertificateSelector)(JNIEnv *env, jobject self, jobject a)
{
    return callInt(env, "policySetClientCertificateSelector", "(Ljava/lang/Object;Ljava/lang/Object;)I", self, a);
}
JNIEXPORT jint JNICALL SDK(SslsdkConfig, nativePolicyCreate)(JNIEnv *env, jobject self, jint a)
{
    return callInt(env, "policyCreate", "(Ljava/lang/Object;I)I", self, a);
}
JNIEXPORT jint JNICALL SDK(SslsdkConfig, nativePolicySetCommonName)(JNIEnv *env, jobject self, jstring a)
{
    return callInt(env, "policySetCommonName", "(Ljava/lang/Object;Ljava/lang/String;)I", self, a);
}
JNIEXPORT void JNICALL SDK(SslsdkConfig, nativeAllowLegacyHelloMessages)(JNIEnv *env, jobject self, jboolean a)
{
    callVoid(env, "allowLegacyHelloMessages", "(Ljava/lang/Object;Z)V", self, a);
}
JNIEXPORT void JNICALL SDK(SslsdkConfig, nativeSetCipherSuites)(JNIEnv *env, jobject self, jint a)
{
    callVoid(env, "setCipherSuites", "(Ljava/lang/Object;I)V", self, a);
}
JNIEXPORT void JNICALL SDK(SslsdkConfig, nativeSetRevocation)(JNIEnv *env, jobject self, jint a)
{
    callVoid(env, "setRevocation", "(Ljava/lang/Object;I)V", self, a);
}
JNIEXPORT void JNICALL SDK(SslsdkConfig, nativeSetChainBuildingPolicy)(JNIEnv *env, jobject self, jint a)
{
    callVoid(env, "setChainBuildingPolicy", "(Ljava/lang/Object;I)V", self, a);
}
JNIEXPORT jint JNICALL SDK(SslsdkConfig, nativeGetProtocolMaxByteOverhead)(JNIEnv *env, jclass cls, jint a)
{
    return callInt(env, "getProtocolMaxByteOverhead", "(I)I", a);
}
