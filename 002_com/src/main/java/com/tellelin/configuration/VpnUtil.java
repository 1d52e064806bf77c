/*
 * Keeps app-wide VPN settings in one private SharedPreferences file. The file holds a boolean flag
 * under a fixed key and a mapping from policy name to profile name, with each policy name used
 * directly as a key. Writes go through apply, so they are saved in the background but seen at once
 * by later reads in this process. cleanAll wipes the flag and every mapping together.
 */
package com.tellelin.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class provides methods get and set app-specific VPN settings
 */
public class VpnUtil {
    private static final String SHARED_PREF_VPN_SETTINGS = "vpnSettings";
    private static final String CITRIX_VPN = "citrixVpn";

    public static void setCitrixVpnConfigured(final Context context, boolean b) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_VPN_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CITRIX_VPN, b);
        editor.apply();
    }

    public static boolean isCitrixVpnConfigured(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_VPN_SETTINGS, Context.MODE_PRIVATE);
        // Returns false when the flag was never set or after cleanAll.
        return sharedPreferences.getBoolean(CITRIX_VPN, false);
    }

    public static void putPolicyAndProfile(final Context context, final String policyName, final String profileName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_VPN_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The policy name itself is the key, so storing the same policy again replaces its earlier
        // profile.
        editor.putString(policyName, profileName);
        editor.apply();
    }

    public static String getProfileByPolicy(final Context context, final String policyName) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_VPN_SETTINGS, Context.MODE_PRIVATE);
        // Returns null when no profile is stored for the policy.
        return sharedPreferences.getString(policyName, null);
    }

    /**
     * Remove all VPN settings
     */
    public static void cleanAll(final Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_VPN_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.clear();
        edit.apply();
    }
}
