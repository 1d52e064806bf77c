/*
 * Shared string keys and values: intent extra keys, tags for scheduled jobs, a settings action and
 * file paths in the app's private files directory. Fields set from string literals are
 * compile-time constants, so reading them does not run this class's initializer. Only reading
 * apkFilePath or TermsConditionsPath does, and that calls Monitor.getAppContext(), so the app
 * context must be available first.
 */
package com.pelvaro.work.common;

import com.tellelin.monitor.Monitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Constants
{
    public static final String NETWORK_LOCATION           = "networkLocation";
    /**
     * Android Settings intent action that opens the screen where the user allows an app to install
     * packages from unknown sources.
     */
    public static final String UnknownSources             = "android.settings.MANAGE_UNKNOWN_APP_SOURCES";
    public static final String apkDir                     = "WorxStoreApks";
    /**
     * Built once, at class initialization, as the files directory path plus "/" plus apkDir, so
     * changing apkDir also moves this path.
     */
    public static final String apkFilePath                =
                                  Monitor.getAppContext().getFilesDir().getAbsolutePath() + "/" + apkDir;

    /**
     * Resolved the same way as apkFilePath, but its folder name is written inline rather than
     * shared through a separate constant.
     */
    public static final String TermsConditionsPath        =
                                    Monitor.getAppContext().getFilesDir().getAbsolutePath() + "/TermsAndConditions";

    // SSO
    public static final String AG_AUTH_RESULT_KEY         = "agAuthResultKey";
    public static final String AFW_ENTERPRISE_APP         = "AFW_ENTERPRISE_APP";

    // MDX Apps Intent KEY
    public static final String ACCOUNT_DB_ROW_ID_INTENT_KEY = "accountDBRowIdIntentKey";
    public static final String INTENT_MDXAPPICONUPDATE = "mdxapp_iconupdate_service_job_onetime";

    // Upgrade job
    public static final String INTENT_UPGRADE_ONE_TIME_JOB = "upgrade_service_job_onetime";

    // Notification
    public static final int VIBRATE_DURATION = 2000;

    // User credentials
    public static final String USER_INPUT_EMAIL_OR_SERVER_ADDRESS_INTENT_KEY = "userInputEmailOrServerAddressIntentKey";
    public static final String USER_INPUT_USERNAME_INTENT_KEY                = "userInputUsernameIntentKey";
    /**
     * Intent extras are looked up by this string value, not by the field name, so the sender and
     * the receiver must both use this same constant.
     */
    public static final String USER_INPUT_UNIQUE_KEY_INTENT_KEY              = "userInputPasswordIntentKey";

    // Preference activity
    public static final String PREFERENCE_ACTIVITY_FRAGMENT_KEY   = "preferenceActivityFragementKey";

    // DeviceCert
    public static final String INTENT_DEVICE_CERT_RENEW = "device_cert_renew_job";


    // GCM Service Manager
    public static final String INTENT_GCM_ONE_TIME_JOB    = "GCM_service_job_onetime";
    public static final String INTENT_FACTORY_RESET_JOB    = "factory_reset_job";

    // DeviceCheckin
    public static final String INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER       = "INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER";

    // Wakeup Job
    public static final String INTENT_WAKEUP_JOB    = "wakeup_job";


    // kernel service manager
    public static final String INTENT_KERNEL_SERVICE_JOB_ONE_TIME_UP       = "kernel_service_job_up";
    public static final String INTENT_KERNEL_SERVICE_JOB_ONE_TIME_DOWN       = "kernel_service_job_down";
    public static final String INTENT_KERNEL_SERVICE_JOB_ONE_TIME_WAKEUP       = "kernel_service_job_wakeup";
    public static final String INTENT_KERNEL_SERVICE_NOTIFY_ADMIN_DISABLED = "kernel_service_job_notify_admin_disabled";



    /**
     * With SOURCE retention, this annotation exists only in source code and cannot be read by
     * reflection at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface KernelServiceFlag {}

    public static final String INTENT_LOCATION_UPDATE = "job_scheduler_location_update";
    public static final String INTENT_LOCATION_UPDATE_ONE_TIME = "job_scheduler_location_update_onetime";

    //GooglePlayService
    public static final String INTENT_SAFETYNET_ATTEST_JOB              = "safetynet_attest_job";
    public static final String INTENT_SAFETYNET_ATTEST_ONE_TIME_JOB = "safetynet_attest_one_time_job";

    public static final String AUTHORITY                                = "com.tellelin.fileprovider";

    // Passcode compliance
    public static final String INTENT_PASSCODE_COMPLIANCE_JOB = "passcode_compliance_job";
    public static final String INTENT_PASSCODE_COMPLIANCE_JOB_ONETIME = "passcode_compliance_job_ontime";

    public static final String INTENT_ADSREFRESHALARM_JOB = "ads_refresh_alarm_job";

    // ServerAddress activity
    public static final String TYPE_OF_SERVER_INTENT_KEY                  = "typeOfServerIntentKey";
    /**
     * This key and TYPE_OF_SERVER_INTENT_KEY have different string values, so an extra put under
     * one of them cannot be read back under the other.
     */
    public static final String SERVER_TYPE_INTENT_KEY                     = "serverTypeIntentKey";
    public static final String SERVER_ADDRESS_INTENT_KEY                  = "serverAddressIntentKey";
}
