/*
 * Provides salt helpers and iteration-count constants for the password-based encryptor and
 * decryptor. Both random-salt methods fill a new array through WorxCrypto.fillWithRandom. When
 * that call reports failure, they fall back to a single fixed salt shared by the whole class.
 */
package com.pelvaro.work.securityutils;

import android.util.Base64;

import com.pelvaro.work.MAM.encryption.WorxCrypto;

public abstract class SecretKeySecurity {
    public static final int LEGACY_KEY_ITERATION_COUNT = 1024;
    public static final int DEFAULT_KEY_ITERATION_COUNT = 10000;
    public static final int ARTEMIS_KEY_ITERATION_COUNT = 10000;

    // fallback salt used when no random salt is available
    private static final byte[] DEFAULT_SECRET_KEY_SALT = new byte[]{
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00
    };

    /**
     * Returns 512 random bytes on success. On failure it returns the shared fallback array itself,
     * so callers must not modify the result.
     */
    public static byte[] getRandomSalt() {
        byte[] arr = new byte[512];
        if (WorxCrypto.fillWithRandom(arr)) {
            return arr;
        } else {
            // This case will occur when filling with random bytes is not successful
            return DEFAULT_SECRET_KEY_SALT;
        }
    }

    /**
     * Sixteen random bytes encode to 24 Base64 characters ending in "==". Base64.DEFAULT appends a
     * line break, which trim removes.
     */
    public static String getRandomStringSalt() {
        byte[] arr = new byte[16];
        if (WorxCrypto.fillWithRandom(arr)) {
            return Base64.encodeToString(arr, Base64.DEFAULT).trim();
        } else {
            // This case will occur when filling with random bytes is not successful
            return Base64.encodeToString(DEFAULT_SECRET_KEY_SALT, Base64.DEFAULT).trim();
        }
    }

    /**
     * Hands out the shared fallback array itself rather than a copy.
     */
    protected byte[] getSalt() {
        return DEFAULT_SECRET_KEY_SALT;
    }
}
