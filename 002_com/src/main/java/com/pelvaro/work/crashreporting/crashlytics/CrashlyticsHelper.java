package com.pelvaro.work.crashreporting.crashlytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Helper class for crash reporting.
 */
public class CrashlyticsHelper {

    private static final Logger logger = Logger.getLogger(CrashlyticsHelper.class.getSimpleName());

    /**
     * Created lazily; getInstance is synchronized so concurrent first calls share one instance.
     */
    private static CrashlyticsHelper crashlyticsHelper;

    /**
     * Gates sendUnsentReports: true only after a successful enableFirebaseCrashlytics and until
     * disableCrashReporting.
     */
    private boolean isCrashReportingEnabled = false;

    private CrashlyticsHelper() {
    }

    /**
     * Get CrashlyticsHelper as singleton.
     *
     * @return CrashlyticsHelper instance
     */
    public static synchronized CrashlyticsHelper getInstance() {
        if (crashlyticsHelper == null) {
            crashlyticsHelper = new CrashlyticsHelper();
        }
        return crashlyticsHelper;
    }

    /**
     * Enable crash reporting to firebase crashlytics. Will not report crashes immediately. Call sendUnsentReports() to
     * force uploading of crashes.
     *
     * @param context The applications context
     * @return true if enabled, false otherwise.
     */
    public boolean enableFirebaseCrashlytics(Context context) {
        // FirebaseApp must be initialized before FirebaseCrashlytics.getInstance() can be used.
        if (context != null) {
            //Initialize Firebase
            FirebaseApp.initializeApp(context);

            // With collection off, reports stay on the device until sendUnsentReports uploads
            // them, so enabling here sends nothing.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

            //Disable automatic collecting of crashes
            crashlytics.setCrashlyticsCollectionEnabled(false);

            // User id
            if (AnalyticsHelper.getClientId(context) != null) {
                // The user id and DoNotKeepActivities key are only set when a client id exists.
                crashlytics.setUserId(AnalyticsHelper.getClientId(context));
                setDoNotKeepActivity(context, crashlytics);
            }

            // Marked enabled even when no client id was found.
            isCrashReportingEnabled = true;
        } else {
            logger.e(" Failed to initialize crashlytics, context cannot be null");
            isCrashReportingEnabled = false;
        }

        return isCrashReportingEnabled;
    }

    /**
     * Disable crashlytics.
     */
    public void disableCrashReporting() {
        isCrashReportingEnabled = false;
    }

    /**
     * Method that checks if there are any unsent crash reports that needs to be sent. Precondition that crash reporting
     * has been enabled.
     */
    public void sendUnsentReports() {
        if (isCrashReportingEnabled) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            Task<Boolean> unsentReports = crashlytics.checkForUnsentReports();
            unsentReports.addOnCompleteListener((e) -> {
                // Runs when the check completes; only a true result leads to a send.
                if (unsentReports.getResult()) {
                    logger.d(" Found unsent crash reports.");
                    try {
                        //Toggle the JSSE crypto providers off while crash reports are sent
                        SecurityUtil.toggleJSSECryptoProviders(false);

                        logger.d(" Sending crash reports...");
                        crashlytics.sendUnsentReports();

                        // The providers come back on after a fixed 1000 ms on the main thread;
                        // nothing here waits for the upload itself to finish.
                        Runnable sendCrashReports = () -> {
                            logger.d(" Crash reports were processed, continuing... ");
                            //Toggle the JSSE crypto providers back on
                            SecurityUtil.toggleJSSECryptoProviders(true);
                        };

                        logger.d(" Waiting for crash reports to be processed...");
                        new Handler(Looper.getMainLooper()).postDelayed(sendCrashReports, 1000);

                    } catch (Exception ex) {
                        logger.e(" Failed do send crash reports.", ex);
                    }
                }
            });
        } else {
            logger.d(" Crashes will not be reported due to policies and/or client properties settings.");
        }
    }

    /**
     * Method Check the developer settings for do not keep activities being set. Log this together with the {@link
     * FirebaseCrashlytics} if the setting is enabled.
     */
    private void setDoNotKeepActivity(Context context, FirebaseCrashlytics crashlytics) {
        if (context != null && crashlytics != null) {

            // Defaults to 0 when the setting is absent; any non-zero value means the option is on.
            int doNotKeepActivities = Settings.System.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            crashlytics.setCustomKey("DoNotKeepActivities", doNotKeepActivities);

            logger.d(" Do not keep activities set? " + !(doNotKeepActivities == 0));
        }
    }
}
