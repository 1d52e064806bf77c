/*
 * Formats numbers as zero-padded binary by setting one bit above the value's width, then cutting
 * that bit off.
 */
package com.melveren.npcommon.util;

public class XTools {

    public static String binOutput(byte val) {
        return Integer.toString(0x100 | val & 0xFF, 2).substring(1);
    }

    public static String binOutput(short val) {
        return Integer.toString(0x10000 | val & 0xFFFF, 2).substring(1);
    }

    public static String binOutput(int val) {
        return Long.toString(0x100000000L | val & 0xFFFFFFFFL, 2).substring(1);
    }

    /**
     * Keeps only the lowest length bits, so length must be 0 to 8: byte 5 gives 100000101, and
     * length 4 keeps 0101.
     */
    public static String binOutput(byte val, int length) {
        return Integer.toString(0x100 | val & 0xFF, 2).substring(9 - length);
    }

    public static String binOutput(short val, int length) {
        return Integer.toString(0x10000 | val & 0xFFFF, 2).substring(17 - length);
    }

    public static String binOutput(int val, int length) {
        return Long.toString(0x100000000L | val & 0xFFFFFFFFL, 2).substring(33 - length);
    }
}
