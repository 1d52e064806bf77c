package com.pelvaro.work.crashreporting;

import android.content.Context;
import android.util.Log;

import com.pelvaro.work.crashreporting.crashlytics.CrashlyticsHelper;

/**
 * Utility class to handle the case on if crash reporting should be handled based on
 * the set client properties.
 */
public class CrashReportingHelper {

    /**
     * Indicates the default value on whether to send crash reports or not.
     */
    public static final boolean DEFAULT_CRASH_REPORTING_FOR_MDX = false;

    /**
     * Indicates the default value on whether to send crash reports or not.
     */
    public static final boolean DEFAULT_CRASH_REPORTING_FOR_WORXHOME = true;

    /**
     * Indicates the key on whether to enable crash reports or not.
     */
    public static final String KEY_ENABLE_CRASH_REPORTING = "ENABLE_CRASH_REPORTING";
    private static final String TAG = "SecureHub:" + CrashReportingHelper.class.getSimpleName();

    /**
     * Set crash reports to be enabled.
     *
     * @param context   relative context
     * @param isEnabled true if crash should be reported, false otherwise.
     */
    public static void setCrashReportingEnabled(Context context, boolean isEnabled) {
        // Stays false unless Crashlytics setup reports success, and is only used for the final log
        // line.
        boolean enabled = false;

        if (context != null) {
            // Stored before the check below; apply() updates the in-memory preferences at once, so
            // isCrashReportEnabledForWorxHome reads the value just written.
            context.getSharedPreferences("LogSettings", Context.MODE_PRIVATE).edit()
                    .putBoolean(KEY_ENABLE_CRASH_REPORTING, isEnabled).apply();

            // With the value just stored, this branch runs when isEnabled is true and a context is
            // present.
            if (isEnabled && isCrashReportEnabledForWorxHome(context)) {
                Log.d(TAG, "Enabling crash reporting...");
                enabled = CrashlyticsHelper.getInstance().enableFirebaseCrashlytics(context);
            } else {
                Log.d(TAG, "Crash reporting is disabled by client properties.");
                CrashlyticsHelper.getInstance().disableCrashReporting();
            }
        } else {
            Log.e(TAG, "Context is null, cannot set crash reporting.");
        }

        Log.i(TAG, "Crash reporting enabled " + enabled);
    }

    /**
     * Method to process any unsent crash reports.
     */
    public static void sendCrashReports() {
        // Does nothing unless CrashlyticsHelper was enabled through setCrashReportingEnabled.
        CrashlyticsHelper.getInstance().sendUnsentReports();
    }

    /**
     * Check if the crash reporting is enabled. Default value is 'false' for MDX.
     *
     * @param context relative context
     * @return true if crash report is enabled, false otherwise.
     */
    public static boolean isCrashReportingEnabled(Context context) {
        Log.d(TAG, "Reporting crash reporting status to MDX");
        // Same file and key as the Secure Hub check; the two differ only in the default used when
        // the key is unset or context is null: false here.
        boolean enabled = DEFAULT_CRASH_REPORTING_FOR_MDX;
        if (context != null) {
            enabled = context.getSharedPreferences("LogSettings", Context.MODE_PRIVATE).getBoolean(KEY_ENABLE_CRASH_REPORTING, enabled);
        } else {
            Log.w(TAG, "isCrashReportingEnabled got null context so falling back to default value");
        }
        return enabled;
    }

    /**
     * Check if the crash reporting is enabled. Default value is 'true' for Secure Hub.
     *
     * @param context relative context
     * @return true if crash report is enabled, false otherwise.
     */
    public static boolean isCrashReportEnabledForWorxHome(Context context) {
        Log.d(TAG, "Reporting crash reporting status to Secure Hub");
        // Defaults to true here, against false for the MDX check, when the key is unset or context
        // is null.
        boolean enabled = DEFAULT_CRASH_REPORTING_FOR_WORXHOME;
        if (context != null) {
            enabled = context.getSharedPreferences("LogSettings", Context.MODE_PRIVATE).getBoolean(KEY_ENABLE_CRASH_REPORTING, enabled);
        } else {
            Log.w(TAG, "isCrashReportingEnabled got null context so falling back to default value");
        }
        return enabled;
    }
}
