package com.pelvaro.jce;

import android.util.Log;

import java.util.Locale;

/**
 * Debug output of the JCE provider. Trace calls (youCalled, logD) print only while isON is set;
 * callers test isON themselves before building costly messages. Warnings always print.
 */
public class Debug {

    public static boolean isON = false;
    private static final String TAG = "CCK-JCE";

    /** Traces an SPI entry point of one numbered instance. */
    public static void youCalled(int instance, String fmt, Object... args) {
        if (isON)
            Log.d(TAG, "[" + instance + "] " + format(fmt, args));
    }

    public static void logD(String fmt, Object... args) {
        if (isON)
            Log.d(TAG, "[D]==> " + format(fmt, args));
    }

    public static void logW(String fmt, Object... args) {
        Log.w(TAG, "[W]==> " + format(fmt, args));
    }

    public static void logW(int instance, String fmt, Object... args) {
        Log.w(TAG, "[W][" + instance + "]==> " + format(fmt, args));
    }

    /** Each byte as two hex digits, with the count in front: {0x0A, -1} gives "[2|0AFF]". */
    public static String prettyBytes(byte[] bytes) {
        if (bytes == null)
            return "null";
        StringBuilder sb = new StringBuilder(2 * bytes.length);
        for (byte b : bytes)
            sb.append(String.format(Locale.US, "%02X", b & 0xff));
        return "[" + bytes.length + "|" + sb + "]";
    }

    private static String format(String fmt, Object... args) {
        // A message without arguments is printed as it is, so a '%' in it is no format.
        return args.length == 0 ? fmt : String.format(Locale.US, fmt, args);
    }
}
