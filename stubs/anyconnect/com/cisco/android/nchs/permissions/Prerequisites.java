/*
 * Stand-in for the outside VPN app's prerequisites check of its network component host service,
 * written from its callers in com.cisco.anyconnect: what the device lets the VPN client do, and what
 * stands in its way. This stand-in's device is a plain one whose apps may use the platform's VPN
 * service (API level 21 and up) and nothing more privileged; it has no incompatibility.
 */
package com.cisco.android.nchs.permissions;

import android.content.Context;
import android.os.Build;

public final class Prerequisites {

    /** The first API level with the platform VPN service this check knows (Android 5.0). */
    public static final int L_API_LEVEL = 21;

    /** How the VPN client can run on this device. */
    public enum Permissions {
        NONE,
        HAVE_SYSTEM_PRIVS,
        HAVE_AVF_PRIVS
    }

    /** Something on the device that stops (fatal) or may trouble the VPN client. */
    public enum Incompatibility {
        UNKNOWN(true, "incompatibility_unknown_ack");

        private final boolean mFatal;
        private final String mPrefKey;

        Incompatibility(boolean fatal, String prefKey) {
            mFatal = fatal;
            mPrefKey = prefKey;
        }

        /** The message shown to the user, a string resource of the app. */
        public int getMessage() {
            return com.tellelin.R.string.dependency_check_failed;
        }

        public boolean isFatal() {
            return mFatal;
        }

        /** The user preference that, once set, hides the warning. */
        public String getPrefKey() {
            return mPrefKey;
        }
    }

    private Prerequisites() {
    }

    public static Permissions CheckPrerequisites(Context context) {
        return Build.VERSION.SDK_INT >= L_API_LEVEL ? Permissions.HAVE_AVF_PRIVS : Permissions.NONE;
    }

    /** The device's incompatibility, null when none. */
    public static Incompatibility GetIncompatibility(Context context) {
        return null;
    }

    /** Position-independent executables are needed from Android 5.0 on. */
    public static boolean usePieDynamicExecutable(Context context) {
        return Build.VERSION.SDK_INT >= L_API_LEVEL;
    }
}
