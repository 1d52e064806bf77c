package com.pelvaro.mdx.lib;

import java.security.SecureRandom;

/**
 * Random material for keys and salts.
 */
public class Encryption {
    private static final SecureRandom sRandom = new SecureRandom();

    /** Fills the array with random bytes; false when no random source could be used. */
    public static boolean fillWithRandomBytes(byte[] buffer) {
        if (buffer == null) {
            return false;
        }
        try {
            sRandom.nextBytes(buffer);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
