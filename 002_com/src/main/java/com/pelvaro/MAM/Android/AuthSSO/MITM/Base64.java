package com.pelvaro.MAM.Android.AuthSSO.MITM;

/**
 * Base64 (standard alphabet) of certificate and key bytes as the proxy reads them from
 * configuration: decoding skips whitespace and line breaks; text that is not Base64 throws
 * IllegalArgumentException.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(byte[] source) {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }
}
