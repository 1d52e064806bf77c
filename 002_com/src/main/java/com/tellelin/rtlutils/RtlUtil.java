/*
 * Reports whether the default locale's layout direction is right-to-left (value 1).
 */
package com.tellelin.rtlutils;

import android.text.TextUtils;

import java.util.Locale;

public class RtlUtil {
    public static boolean isRTL() {
        return TextUtils.getLayoutDirectionFromLocale( Locale.getDefault()) == 1;
    }
}
