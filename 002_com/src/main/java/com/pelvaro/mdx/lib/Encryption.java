package com.pelvaro.mdx.lib;

import java.security.SecureRandom;

/**
 * Random material for the managed-app keys and salts.
 */
public final class Encryption {

    private static final SecureRandom s_random = new SecureRandom();

    private Encryption() {
    }

    /** Fills the buffer with secure random bytes; false when no random source is available. */
    public static boolean fillWithRandomBytes(byte[] buffer) {
        try {
            s_random.nextBytes(buffer);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
