package com.pelvaro.work.util.httputilities;

import android.os.Build;

import com.tellelin.R;

/**
 * The User-Agent that the app's HTTP clients send: the app's name, then the device and its
 * Android release.
 */
public class UserAgentHelper {
    private static final String APP_NAME = "SecureHub";

    public static String getUserAgentString() {
        return APP_NAME + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL
                + " Build/" + Build.ID + ")";
    }

    /**
     * The app's own package name, for components and settings pages of this app: the manifest's
     * package, which is the package of the app's R class.
     */
    public static String getPackageName() {
        return R.class.getPackage().getName();
    }
}
