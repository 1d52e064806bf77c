package com.pelvaro.auth.util;

import android.content.Context;
import android.os.Build;

/** What differs between platform versions. */
public final class PlatformHelperUtils {

    private PlatformHelperUtils() {
    }

    public static int getAndroidPlatformVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** A colour resource's value (with the context's theme from API 23 on). */
    @SuppressWarnings("deprecation")
    public static int getColor(Context context, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return context.getColor(colorResId);
        return context.getResources().getColor(colorResId);
    }
}
