/*
 * Backs SecureRandom with a native generator. Seeds go straight to native code, and each request
 * fills a byte array there. A zero return from the native fill raises SecurityException.
 */
package com.pelvaro.jce;

import java.security.SecureRandomSpi;

public class OpenSSLRandom extends SecureRandomSpi
{
    @Override
    protected void engineSetSeed(byte[] seed)
    {
        NativeCrypto.randSeed(seed);
    }

    @Override
    protected void engineNextBytes(byte[] bytes) {
        if (NativeCrypto.randBytes(bytes) == 0) {
            throw new SecurityException("Random number generator failed");
        }
    }

    @Override
    protected byte[] engineGenerateSeed(int numBytes) {
        // A request for zero bytes still calls the native fill, with an empty array.
        byte[] bytes = new byte[numBytes];
        if (NativeCrypto.randBytes(bytes) == 0) {
            throw new SecurityException("Random number generator failed");
        }
        return bytes;
    }
}
