package com.cisco.anyconnect.vpn.android.ui;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * Where the VPN client keeps its native parts (in the assets and on disk), and the user's answers
 * that it keeps as preferences.
 */
public final class Globals
{
    public static final String PREF_EULA_ACCEPTED = "eula_accepted";
    public static final String PREF_SERVICE_IMPACT_WARNING_OPT_OUT = "service_impact_warning_opt_out";

    private Globals()
    {
    }

    /** The assets folder of the native component archives, with its trailing separator. */
    public static String getNativeAssetsPath()
    {
        return "native/";
    }

    /** The assets folder of the native binaries. */
    public static String getNativeAssetsBinPath()
    {
        return getNativeAssetsPath() + "bin";
    }

    /** The app's private folder that the native binaries are installed to. */
    public static File GetBinDir(Context context)
    {
        return context.getDir("bin", Context.MODE_PRIVATE);
    }

    public static boolean GetUserPreference(Context context, String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static boolean isEulaAccepted(Context context)
    {
        return GetUserPreference(context, PREF_EULA_ACCEPTED);
    }

    public static boolean HasUserOptedOutOfServiceImpactWarning(Context context)
    {
        return GetUserPreference(context, PREF_SERVICE_IMPACT_WARNING_OPT_OUT);
    }
}
