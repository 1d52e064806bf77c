package com.tellelin.ewrs;

import android.util.Log;

/**
 * The remote-support server's log: trace lines (their parts joined with spaces) at debug level,
 * errors at error level with their stack, under the tag "ewrs".
 */
public class ewlog {

    private static final String TAG = "ewrs";

    public static void trace(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(part);
        }
        Log.d(TAG, line.toString());
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void error(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
