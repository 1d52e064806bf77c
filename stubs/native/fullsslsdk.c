/*
 * Stand-in for the TLS SDK's native library (libfullsslsdk.so), which no registry serves. It lets
 * System.loadLibrary("fullsslsdk") succeed so that the classes that load it in their static
 * initializers can be used; it holds no native method, so each native call of the SDK raises
 * UnsatisfiedLinkError, which the app's set-up code catches, leaving TLS to the platform's provider.
 * build/android.sh compiles it for the machine at hand.
 */
int fullsslsdk_stand_in;
