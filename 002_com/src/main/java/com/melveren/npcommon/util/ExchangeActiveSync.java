/*
 * Derives a numeric device id from a serial number by taking 31 bits of its SHA-1 digest,
 * returning null if hashing fails or the serial is null.
 */
package com.melveren.npcommon.util;

import java.security.MessageDigest;

public class ExchangeActiveSync {
    public static final String APPLE_PREFIX = "Appl";

    public static String computeAndroidId(String serialNumber) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(serialNumber.getBytes("UTF-8"));
            byte[] digest = md.digest();
            // The low nibble gives an offset from 0 to 15, keeping four bytes inside the 20-byte
            // digest; the 0x7F mask keeps the int non-negative.
            int offset = digest[19] & 0xF;
            int bits = (digest[offset] & 0x7F) << 24;
            bits |= (digest[offset + 1] & 0xFF) << 16;
            bits |= (digest[offset + 2] & 0xFF) << 8;
            bits |= (digest[offset + 3] & 0xFF);
            return "androidc" + Integer.toString(bits);
        } catch (Exception e) {
            return null;
        }
    }
}
