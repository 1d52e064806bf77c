/*
 * Keeps the app's settings as typed keys in Android SharedPreferences, mostly in the
 * "workSettings" file. A second copy lives in the direct-boot preferences returned by
 * Utils.getDirectbootSharedPref, for values that must be readable before the user unlocks a
 * file-encrypted device: the mirrored setters write both stores, and the matching getters ask
 * isDirectBoot which store to read. Smaller separate files hold connection values ("FileConn"),
 * the screen-capture flag ("HDX"), stocktake and app-update info, and per-app reference numbers.
 * Beyond plain storage, the class compares dotted server version strings, keeps a three-bit SHA
 * migration mask, stores a cert-alias-to-packages map as JSON, and runs the re-initialisation
 * needed after a direct-boot start. That re-initialisation depends on markInDirectBootMode setting
 * NEED_REINIT first and initializeAfterDirectBoot clearing it later.
 */
package com.pelvaro.work.common;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.UserManager;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.ServerType;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.crashreporting.CrashReportingHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.SiteServices;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.GatewayInfo;
import com.pelvaro.work.deliveryservices.discoveryservice.parser.StoreInfo;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.job.KernelServiceHelper;
import com.pelvaro.work.job.WHJobCreator;
import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.presenters.impl.AuthControllerPresenterImpl;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultProvider;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.pelvaro.work.util.UriUtils;
import com.evernote.android.job.JobManager;
import com.tellelin.Util;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.communication.ServletDef;
import com.tellelin.compatibility.Marshmallow;
import com.tellelin.compatibility.Nougat;
import com.tellelin.configuration.MDMUtils;
import com.tellelin.configuration.PackageInstallation;
import com.tellelin.monitor.Monitor;
import com.tellelin.samsungmdm.Apps;
import com.tellelin.samsungmdm.Check;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and there is no per-instance state apart from the shared logger. Each
 * call reopens its preference file through the Context it receives, or through
 * Monitor.getAppContext() in the few methods that take no Context, so reads see whatever the last
 * apply or commit left in memory.
 */
public class WorkUtils {


    /**
     * This is a duration in milliseconds, because resetLastStockTakeTimeForAppUpdates subtracts it
     * from System.currentTimeMillis(). 28800000 ms is 8 hours.
     */
    public static final long MIN_REFRESH_INTERVAL_STOCKTAKE = 28800000L;
    private static final String X1_PERF_LOG_HEADER = "X1PerfHeader";
    private static final String X1_PERF_DELIMITER = "@@";
    public static final String X1_PERF_INSTRU_LAUNCHERACTIVITY_STARTED = "X1PerfInstruLaunch00";
    public static final String X1_PERF_INSTRU_ADMINACTIVITY_STARTED = "X1PerfInstruFTU08";
    public static final String X1_PERF_INSTRU_DEFAULTADMIN_CLICKACCEPT = "X1PerfInstruFTU09";
    public static final String X1_PERF_INSTRU_MDMENROLL_OPTIONAL_STARTED = "X1PerfInstruFTU02";
    public static final String X1_PERF_INSTRU_MDMENROLL_CLICKACCEPT = "X1PerfInstruFTU03";
    public static final String X1_PERF_INSTRU_AUTHCONTROLLERUIACTIVITY_FTU_STARTED = "X1PerfInstruFTU04";
    public static final String X1_PERF_INSTRU_AUTHCONTROLLERUIACTIVITY_FTU_CLICKNEXT = "X1PerfInstruFTU05";
    public static final String X1_PERF_INSTRU_TERMSCONDITION_STARTED = "X1PerfInstruFTU06";
    public static final String X1_PERF_INSTRU_TERMSCONDITION_CLICKACCEPT = "X1PerfInstruFTU07";
    public static final String X1_PERF_INSTRU_ALLINONEACTIVITY_FTU_COMPLETE = "X1PerfInstruFTU16";

    /**
     * Name of the main preference file. clearMAMSettings clears this whole file, so every key
     * stored here is erased together; the direct-boot mirror and the other files are left alone.
     */
    public static final String SHARED_PREF_SETTINGS = "workSettings";
    public static final String SHARED_PREF_UPN_DOMAIN = "upn_domain";
    public static final String SHARED_PREF_EMAIL_DOMAIN = "email_domain";
    public static final String SHARED_PREF_SHOULD_USE_EMAIL_FOR_SAML = "useEmailForSaml";

    public static final String SHARED_PREF_FTU_COMPLETE = "isFtuComplete";
    public static final String SHARED_PREF_CUSTOMER_ENVIRONMENT = "customerEnvironment";
    public static final String SHARED_PREF_MULTI_MODE_ENROLLMENT_PROFILE_AVAILABLE = "multiModeEnrollmentProfileAvailable";

    private static final String SHARED_PREF_COSU_DEVICE_ID = "zdmCosuDeviceId";
    public static final String SHARED_PREF_DEVICE_MANAGEMENT = "deviceManagement";
    public static final String SHARED_PREF_DEVICE_ADMIN_ENABLED = "deviceAdminEnabled";
    public static final String SHARED_PREF_ENROLLMENT_TYPE = "enrollmentType";
    /**
     * Enrollment type codes are stored as strings, not ints. isEnrollmentTypeIdp uses exact string
     * equality, so a stored "04" or " 4" does not match ENROLLMENT_TYPE_IDP.
     */
    public static final String ENROLLMENT_TYPE_NORMAL = "0";
    public static final String ENROLLMENT_TYPE_DC = "3";
    public static final String ENROLLMENT_TYPE_IDP = "4";

    private static final String SHARED_PREF_AFW_VERSION = "afwVersion";
    private static final String SHARED_PREF_AFW_MANAGEMENT_TYPE = "afwManagedType";
    private static final String SHARED_PREF_IS_X1STOREFRONT_SERVER = "isX1StoreFrontServer";
    private static final String SHARED_PREF_FRONTDOOR_DIALOG_LAST_SHOWN = "frontdoorDialogLastShown";

    private static final String SHARED_PREF_TC_ENABLED_KEY = "zdmTCEnabled";
    private static final String SHARED_PREF_IGNORE_NEW_IMEI = "zdmIgnoreNewIMEI";

    private static final String SHARED_PREF_ZDM_SERVER_PRESENT = "zdmServerPresent";
    private static final String SHARED_PREF_MIGRATE_CERT_UNIQUE_KEY = "zdmMigrateCertPassword";

    private static final String SHARED_PREF_SERVER_HAS_BRANDING = "serverHasBranding";

    public static final String SHARED_PREF_MDM_ENROLL_REQUIRED = "mdmEnrollRequired";
    public static final String SHARED_PREF_MAM_REQUIRED = "citrixMamRequired";
    public static final String SHARED_PREF_APPC_URL = "appcURL";
    public static final String SHARED_PREF_AG_URL = "agURL";

    public static final String SHARED_PREF_MULTI_MODE_ENABLED = "multiModeEnabled";
    private static final String SHARED_PREF_MULTI_MODE_ENROLLED = "multiModeEnrolled";
    public static final String SHARED_PREF_WORKSPACE_USER_MODE_ENABLED = "workspaceModeEnabled";
    public static final String SHARED_PREF_MOBILE_APP_AGGREGATION_V2_INDICATOR = "mobileAppAggregationV2";
    public static final String SHARED_PREF_MOBILE_WORKSPACE_EXPERIENCE_V1 = "mobileWorkspaceExperienceV1";

    public static final String SHARED_PREF_USE_PROXY = "useProxy";

    private static final String SHARED_PREF_MDM_ENROLLED = "mdmEnrolled";

    private static final String SHARED_PREF_MDM_CONNECT_SUCCESS = "mdmConnectSuccess";
    private static final String SHARED_PREF_ROOTED = "rooted";

    private static final String SHARED_PREF_GTA_URL = "gtaURL";
    private static final String SHARED_PREF_GTA_EMAIL = "gtaEmail";
    private static final String SHARED_PREF_SUPPORT_PHONE = "supportPhone";
    private static final String SHARED_PREF_SUPPORT_EMAIL = "supportEmail";

    /**
     * Despite the name, this key holds the enrollment mode string written by setEnrollmentMode,
     * not a boolean. isCopeEnabledForUser checks it for the literal "cope", and getEnrollmentMode
     * returns "unknown" when it is absent.
     */
    public static final String SHARED_PREF_COSU_ENABLED_KEY = "zdmCosuEnabled";
    private static final String SHARED_PREF_AW_ENABLED_KEY = "zdmAWEnabled";
    private static final String SHARED_PREF_DEVICE_ID = "deviceId";
    public static final String SHARED_PREF_ATHENA_AUTH_DOMAIN = "athenaAuthDomain";
    private static final String SHARED_PREF_SCREEN_CAPTURE_ENABLED = "screenCaptureKey";
    private static final String SHARED_PREF_SERVER_VERSION = "serverVersion";
    private static final String SHARED_PREF_DE_REGISTER = "deRegisterAccount";
    private static final String SHARED_PREF_CURRENT_STORE_NAME = "currentStoreName";
    private static final String SHARED_PREF_CREDENTIAL_STORE_ENABLED = "credentialStoreEnabled";
    private static final String SHARED_PREF_NEED_TO_REFRESH_POLICY = "needRefreshPolicy";
    private static final String SHARED_PREF_CAPABILITY_X1_WEBUI = "X1WUI";
    private static final String SHARED_PREF_CAPABILITY_XME_SHARED_DEVICES = "XMESharedDevices";
    private static final String SHARED_PREF_CAPABILITY_SUPPORT_APP_VERSION = "storeSupportsAppVersion";

    /**
     * Used as the key of the boolean read by isLegacyMode, so renaming the value would orphan
     * flags already stored on devices.
     */
    public static final String SHARED_PREF_LEGACY_MODE = "LEGACY";
    public static final String SHARED_PREF_COSU_MODE = "COSU";
    public static final String LEGACY_MAM_MODE = "LEGACY_MAM";
    public static final String MDM_MODE = "MDM";
    public static final String MAM_MODE = "MAM";
    public static final String ENT_MODE = "ENT";

    public static final String LIC_MODE_MDM = "LIC_MODE_MDM";
    public static final String LIC_MODE_MAM = "LIC_MODE_MAM";
    public static final String LIC_MODE_ENT = "LIC_MODE_ENT";
    public static final String LIC_MODE_ADV = "LIC_MODE_ADV";

    /**
     * Lives only in the direct-boot preferences. markInDirectBootMode sets it true,
     * initializeAfterDirectBoot sets it false, isReinitSPExists tells "never written" apart from
     * false, and isInitializationAfterDirectBootRequired reads it with a false default.
     */
    public static final String NEED_REINIT = "NEED_REINIT";

    /**
     * The app-reference preference file uses each app id directly as a key whose value is a long
     * reference. clearGooglePlayAppSharedPreferences therefore drops every entry at once.
     */
    private static final String SHARED_PREF_GOOGLE_PLAY_APP = "googlePlayApp";
    /**
     * The security file is separate from workSettings, so clearSecuritySharedPref can reset the
     * screen-capture flag without touching enrollment state, and clearMAMSettings does not reset
     * it.
     */
    private static final String SHARED_PREF_SECURITY = "HDX";
    public static final String SHARED_PREF_SERVER_SHTP_PROTOCOL_VERSION = "serverShtpProtocolVersion";
    private static final String SHARED_PREF_TIFFANYSTORE_VERSION = "tiffanyStoreVersion";
    public static final String SHARED_PREF_TIFFANY_STORE_HEADERS = "tiffanyStoreHeaders";
    private static final String SHARED_PREF_SUPPORT_LOG_UPLOAD_TOOKEN_REQUEST = "LogUploadTokenRequestUrl";
    public static final String SHARED_PREF_CEM_AUTH_ENABLED = "cemAuthEnabled";

    public static final String KEY_LAST_STOCKTAKE_TIME = "lastStocktakeTime";
    public static final String KEY_APP_UPDATES_AVAILABLE = "hasAppUpdates";
    public static final String APP_UPDATE_INFO = "app_update_info";
    public static final String SHARED_PREF_SFAAS_STORE_URL = "sfaas.store.url";

    public static final String SHARED_PREF_ENFORCE_WS_APP = "enforceWorkspaceApp";

    private static final String SHARED_PREF_MDM_OPTIONAL = "mdmOptional";

    public static final String SHARED_PREF_SERVER_MODE = "server_mode";

    /**
     * Key of one long that holds a bit mask, with bit n meaning "migration type n is done". The
     * three public constants are the bit indexes 0, 1 and 2, so all types done is binary 111,
     * which is 7, and SHA_MIGRATION_MAX bounds the accepted index.
     */
    private static final String SHA_MIGRATION = "ShaMigration";
    public static final int SHA_MIGRATION_ENROLLMENT_CERT_PASSWORD = 0;
    public static final int SHA_MIGRATION_EMAIL_ATTACHMENT_CERT = 1;
    public static final int SHA_MIGRATION_PWD = 2;
    private static final int SHA_MIGRATION_MAX = 3;

    public static final String DEVICE_PROVISIONING_STATUS = "deviceProvisioningStatus";

    private static final String SHARED_PREF_FULL_WIPE_PUSHED = "fullWipePushed";
    private static final String SHARED_PREF_CURRENT_ENCODED_STORE_NAME = "currentEncodedStoreName";
    private static final String SHARED_PREF_FORCE_PUSH_REQ_APPS = "requiredAppsPush";

    private static final String SHARED_PREF_FULL_WIPE_SD_CARD = "fullWipePushedSdCard";
    private static final String SHARED_PREF_ENROLLMENT_CERT_KEY_SIZE = "EnrollmentCertKeySize";

    public static final String SHARED_PREF_FLIP_TO_WORKSPACE = "flipToWorkspace";
    private static final String SHARED_PREF_SYSTM_APP_WHITELIST_WORK_PROFILE = "systemAppsWhitelistWorkProfile";

    private static final String SHARED_PREF_AG_CLIENT_CERT_ENABLED = "agClientCertPresent";
    private static final String SHARED_PREF_APP_DOWNLOAD_TRACK_ENABLED = "appDownloadTrack";

    private static final String SHARED_PREF_SECURE_HUB_SIGNED_IN = "isSHSignedIn";

    public static final String SHARED_PREF_ATHENA_OID = "athenaOID";

    private static final String SHARED_PREF_SAFETYNET_ATTEST_ENABLED = "safetynetAttestEnabled";

    private static final String UPGRADE_FROM_32_BIT = "upgradedFrom32Bit";
    private static final String SHARED_PREF_AFW_SILENT_CERT_INSTALL = "zdmCertificateSilentAccess";
    private static final String SHARED_PREF_AE_PASSCODE_SHOW_APPS = "showAppsWhenPasswordIsNotCompliant";
    private static final String SHARED_PREF_AFW_APPS_TO_HIDE = "appsToHide";
    private static final String SHARED_PREF_AFW_USER_CERT_ALIAS = "zdmCertificateCertAlias";
    private static final String SHARED_PREF_DISABLED_APPS = "disabledAppsList";
    private static final String SHARED_PREF_FINISH_SIGN_IN_ACTIVITY = "finishSignInActivity";

    /**
     * Timing pair for a refresh cycle: getLastRefreshTime defaults to 0 when nothing is stored,
     * and getRefreshInterval falls back to its own literal default.
     */
    private static final String SHARED_PREF_ADS_LAST_REFRESH_TIME = "ADSLastRefreshTime";
    private static final String SHARED_PREF_ADS_REFRESH_INTERVAL = "refreshInterval";

    private static Logger logger = Logger.getLogger(WorkUtils.class);

    /**
     * Reports true only on Nougat or later, when storage encryption is per-user (file-based) and
     * the current user is still locked. Before Nougat it is always false, so every dual-store
     * getter then reads the normal preference files.
     */
    public static boolean isDirectBoot(Context context) {
        if (!Util.ATLEAST_NOUGAT){
            return false;
        }
        // getStorageEncryptionStatus is checked first; a device using full-disk encryption never
        // counts as direct boot here, even while UserManager reports the user as locked.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        int state = dpm.getStorageEncryptionStatus();
        UserManager m = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return state == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER && !m.isUserUnlocked();
    }

    /**
     * True only when all four tests pass: Nougat or later, currently locked per isDirectBoot, the
     * "disable direct boot" feature flag not in status 2, and EMMUtil.isNotCopeMode. The && chain
     * stops at the first false, so isDirectBoot is not queried on older releases.
     */
    public static boolean shouldProcessUnderDirectBoot(Context context) {
        logger.d("Checking whether in DirectBoot Mode and if DirectBoot FF is enabled");
        return Util.ATLEAST_NOUGAT && WorkUtils.isDirectBoot(context) 
		&& WorkUtils.isDisableDirectBootFFDisabled() && EMMUtil.isNotCopeMode(context);
    }

    public static boolean isDisableDirectBootFFDisabled() {
		// Only a status equal to 2 counts as the disabling flag being on; any other status
		// returned by FeatureFlagController makes this method return true.
		return FeatureFlagController.getFlagStatus("disable.android.directboot.support") != 2;
    }

    /**
     * Writes the main file asynchronously with apply() and then writes the direct-boot copy. Both
     * copies must be set so getServerMode returns the same value whether or not the device is
     * locked.
     */
    public static void setServerMode(Context context, String serverMode){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_SERVER_MODE, serverMode);
        editor.apply();
        setServerModeForDirectBoot(serverMode);
    }

    public static void setServerModeForDirectBoot(String serverMode){
        Utils.putString(Utils.getDirectbootSharedPref(), SHARED_PREF_SERVER_MODE, serverMode, true);
    }

    /**
     * Chooses the store by lock state at call time. Both branches default to "", so an unset mode
     * reads the same before and after unlock.
     */
    public static String getServerMode(Context context){
        String serverMode = "";
        if (WorkUtils.isDirectBoot(context)){
            serverMode = getServerModeForDirectBoot();
        } else {
            serverMode = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_SERVER_MODE, "");
        }
        return serverMode;
    }

    public static String getServerModeForDirectBoot(){
        return Utils.getString(Utils.getDirectbootSharedPref(), SHARED_PREF_SERVER_MODE, "", true);
    }


    /**
     * A null domain is ignored, so this method can never remove a stored domain; to clear it, use
     * commitUPNDomain with null.
     */
    public static void setUPNDomain(final Context context, String upnDomain) {
        if (upnDomain == null) { return; }
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_UPN_DOMAIN, upnDomain);
        editor.apply();
    }

    // use explicitly when synchronous write required
    public static void commitUPNDomain(final Context context, String upnDomain) {
        // This variant has no null guard. Passing null to putString removes the key, after which
        // getUPNDomain returns "". commit() writes to disk before returning; its boolean result is
        // discarded.
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_UPN_DOMAIN, upnDomain);
        editor.commit();
    }

    /**
     * Returns "" when no domain is stored, so callers test for emptiness rather than null.
     */
    public static String getUPNDomain(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_UPN_DOMAIN, "");
    }



    /**
     * Same null-skipping rule as setUPNDomain: null leaves the stored email domain unchanged.
     */
    public static void setEmailDomain(final Context context, String emailDomain) {
        if (emailDomain == null) { return; }
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_EMAIL_DOMAIN, emailDomain);
        editor.apply();
    }

    // use explicitly when synchronous write required
    public static void commitEmailDomain(final Context context, String emailDomain) {
        // Synchronous counterpart without a null guard: null removes the key and getEmailDomain
        // then returns "".
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_EMAIL_DOMAIN, emailDomain);
        editor.commit();
    }

    public static String getEmailDomain(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_EMAIL_DOMAIN, "");
    }

    /**
     * Mirrored setter. Both copies are written so isServerAWEnabled answers the same way in both
     * boot states.
     */
    public static void setServerAWEnabled(Context context, boolean enabled){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_AW_ENABLED_KEY, enabled);
        editor.apply();
        setServerAWEnabledforDirectBoot(enabled);
    }

    public static void setServerAWEnabledforDirectBoot(boolean enabled){
        Utils.putBoolean(Utils.getDirectbootSharedPref(),SHARED_PREF_AW_ENABLED_KEY, enabled, true);
    }

    /**
     * The mode string goes under SHARED_PREF_COSU_ENABLED_KEY in both stores; see
     * getEnrollmentMode and isCopeEnabledForUser for how it is read.
     */
    public static void setEnrollmentMode(Context context, String enrollmentMode){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_COSU_ENABLED_KEY, enrollmentMode);
        editor.apply();
        setEnrollmentModeforDirectBoot(enrollmentMode);
    }

    public static void setEnrollmentModeforDirectBoot(String enrollmentMode){
        Utils.putString(Utils.getDirectbootSharedPref(),SHARED_PREF_COSU_ENABLED_KEY, enrollmentMode, true);
    }

    /**
     * Both stores default to "unknown", so a device that never saved a mode yields the same string
     * in either boot state.
     */
    public static String getEnrollmentMode(Context context){
        String enrollMode = "unknown";
        if (WorkUtils.isDirectBoot(context)){
            enrollMode = Utils.getString(Utils.getDirectbootSharedPref(), SHARED_PREF_COSU_ENABLED_KEY, "unknown", true);
        } else {
            enrollMode = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_COSU_ENABLED_KEY, "unknown");
        }
        return enrollMode;
    }

    /**
     * The id is written to the info log as it stands. An analytics event is sent only for a
     * non-empty id, but the id is still stored when empty, and a null id removes the key from the
     * main file.
     */
    public static void setCosuDeviceId(Context context, String deviceId){
        logger.i("Setting COSU device id : " + deviceId);

        if(!TextUtils.isEmpty(deviceId)){
            AnalyticsHelper.sendCustomEvent("Enrollment", "EnrolledInAFWEMM", "Cosu");
        }

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_COSU_DEVICE_ID, deviceId);
        editor.apply();
        setCosuDeviceIdforDirectBoot(deviceId);
    }

    public static void setCosuDeviceIdforDirectBoot(String deviceId){
        Utils.putString(Utils.getDirectbootSharedPref(),SHARED_PREF_COSU_DEVICE_ID, deviceId, true);
    }
    
    /**
     * Returns "" whenever EMMUtil.isDeviceOwner is false, whatever is stored. A device that lost
     * device-owner status therefore reports no COSU id while the old value stays in both stores.
     */
    public static String getCosuDeviceId(Context context){
        if (!EMMUtil.isDeviceOwner(context)){
            return "";
        }
        String cosuDeviceId = "";
        if (isDirectBoot(context)){
            cosuDeviceId = getCosuDeviceIdforDirectboot();
        } else {
            cosuDeviceId = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_COSU_DEVICE_ID, "");
        }
        
        return cosuDeviceId;
    }
    
    public static String getCosuDeviceIdforDirectboot(){
        return Utils.getString(Utils.getDirectbootSharedPref(), SHARED_PREF_COSU_DEVICE_ID, "", true);
    }
    
    /**
     * Returns false by default in both stores. The local initial value is always overwritten by
     * one branch.
     */
    public static boolean isServerAWEnabled(Context context){
        boolean enabled = false;
        if (WorkUtils.isDirectBoot(context)){
            enabled = isServerAWEnabledForDirectBoot();
        } else {
            enabled = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_AW_ENABLED_KEY, false);
        }
        return enabled;
    }

    public static boolean isServerAWEnabledForDirectBoot(){
        return Utils.getBoolean(Utils.getDirectbootSharedPref(),SHARED_PREF_AW_ENABLED_KEY, false, true);
    }

    public static void setTANDCEnabled(Context context, boolean enabled){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_TC_ENABLED_KEY, enabled);
        editor.apply();
    }

    /**
     * The terms-and-conditions flag is kept only in the main file and has no direct-boot copy or
     * isDirectBoot branch.
     */
    public static boolean isTANDCEnabled(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_TC_ENABLED_KEY, false);
    }

    public static void setIgnoreNewIMEI(Context context, boolean ignore){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_IGNORE_NEW_IMEI, ignore);
        editor.apply();
    }

    public static boolean ignoreNewIMEI(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_IGNORE_NEW_IMEI, false);
    }

    public static void setMigrateCertPasswordRequired(Context context, boolean migrateRequired){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_MIGRATE_CERT_UNIQUE_KEY, migrateRequired);
        editor.apply();
    }

    /**
     * The default is true: a device that never recorded this key is treated as still needing the
     * certificate password migration, until setMigrateCertPasswordRequired(context, false) is
     * called.
     */
    public static boolean isCertPasswordMigrationRequired(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_MIGRATE_CERT_UNIQUE_KEY, true);
    }

    public static void setAGClientCertEnabled(Context context, boolean enabled){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_AG_CLIENT_CERT_ENABLED, enabled);
        editor.apply();
    }

    public static boolean isAGClientCertEnabled(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_AG_CLIENT_CERT_ENABLED, false);
    }

    public static void setAppDownloadTrackEnabled(Context context, boolean enabled){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_APP_DOWNLOAD_TRACK_ENABLED, enabled);
        editor.apply();
    }

    public static boolean isAppDownloadTrackEnabled(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_APP_DOWNLOAD_TRACK_ENABLED, false);
    }

    /**
     * The source is chosen by capability: when Check.haveSamsungAPI(context) succeeds,
     * Apps.isManaged decides; otherwise the PackageInstallation record decides. Only one of the
     * two is ever asked.
     */
    public static boolean isMDMInstalledApp(Context context, String appID) {
        boolean isManagedApp = false;
        if (Check.haveSamsungAPI(context)) {
            isManagedApp = Apps.isManaged(context, appID);
        } else {
            isManagedApp = PackageInstallation.isManaged(context, appID);
        }
        return isManagedApp;
    }

    /**
     * True only while a PackageInstallation record exists for appID with started set and done not
     * set. A missing record gives false; the result depends only on that record.
     */
    public static boolean isManagedAppInstalling(Context context, String appID) {
        PackageInstallation pi = PackageInstallation.get(appID);
        return (pi != null) && pi.started && (!pi.done);
    }

    /**
     * Breached only when geofencing is enabled and a non-null policy reports BREACHED; getPolicy
     * is called twice, once for the null test and once for the status. A null policy or any other
     * status gives false.
     */
    public static boolean isGeofenceBreached(Context context){
        boolean isBreached = false;
        if (GeofencePolicyManager.isGeofenceEnabled(context)){
            if (GeofencePolicyManager.getPolicy(context) != null && GeofencePolicyManager.getPolicy(context).getStatus() == GeofencePolicy.Status.BREACHED)
                isBreached = true;
        }
        return isBreached;
    }

    /**
     * Missing means an app-controller URL is stored, no MAM account exists at that address, and
     * the device is not shared. For example, an empty URL gives false, and so does a shared device
     * with no account.
     */
    public static boolean isMAMAccountMissing(Context context){
        boolean accountMissing = false;

        String appcURL = WorkUtils.getAppCURL(context);
        if(!TextUtils.isEmpty(appcURL) && !MAMHelper.isMAMAccountPresentWithAddress(context, appcURL) && SharedDevice.getStatus(context) == SharedDevice.STATUS_NOT_SHARED){
            accountMissing = true;
        }
        return accountMissing;
    }

    /**
     * Decision table: account at the stored URL plus MDM enrolled gives MAM_MDM_TYPE; account only
     * gives MAM_TYPE; enrolled only gives MDM_TYPE; neither gives ServerType.INAVLID, spelled as
     * in ServerType. An empty URL skips the account lookup entirely.
     */
    public static ServerType getServerType(Context context){

        ServerType serverType = ServerType.INAVLID;
        String appcURL = WorkUtils.getAppCURL(context);
        boolean isMDMEnrolled = WorkUtils.isMDMEnrolled(context);

        if(!TextUtils.isEmpty(appcURL) && MAMHelper.isMAMAccountPresentWithAddress(context, appcURL)){
            if(isMDMEnrolled){
                serverType = ServerType.MAM_MDM_TYPE;
            } else {
                serverType = ServerType.MAM_TYPE;
            }
        } else if(isMDMEnrolled) {
            serverType = ServerType.MDM_TYPE;
        }


        return serverType;
    }

    /**
     * Returns null when TellelinHelper has no server info.
     */
    public static String getZDMServerAddress(Context context){
        String zdmServerAddress = null;
        ServletDef servletDef = TellelinHelper.getServerInfo(context);
        if(servletDef != null)  {
             zdmServerAddress = servletDef.getServer();
        }
        return zdmServerAddress;
    }

    /**
     * While the device is locked only the direct-boot copy is written; the main file keeps its
     * previous value until a later call made after unlock. The mirror is written in both cases.
     */
    public static void setMDMEnrolled(Context context, boolean enrolled){
        if (!WorkUtils.isDirectBoot(context)){
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
            editor.putBoolean(SHARED_PREF_MDM_ENROLLED, enrolled);
            editor.apply();
        }
        setMDMEnrolledforDirectBoot(enrolled);
    }

    public static void setMDMEnrolledforDirectBoot(boolean enrolled){
        Utils.putBoolean(Utils.getDirectbootSharedPref(),SHARED_PREF_MDM_ENROLLED, enrolled, true);
    }

    /**
     * Default false in both stores. getServerType and isMAMAccountMissing rely on this, so a fresh
     * install reports not enrolled.
     */
    public static boolean isMDMEnrolled(Context context){
        boolean rpmEnabled = false;
        if (WorkUtils.isDirectBoot(context)){
            rpmEnabled = isMDMEnrolledForDirectBoot();
        } else {
            rpmEnabled = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_MDM_ENROLLED, false);
        }
        return rpmEnabled;
    }

    public static boolean isMDMEnrolledForDirectBoot(){
        return Utils.getBoolean(Utils.getDirectbootSharedPref(),SHARED_PREF_MDM_ENROLLED, false, true);
    }

    /**
     * Same pattern as setMDMEnrolled: the main file is skipped while locked, and the direct-boot
     * copy is always written.
     */
    public static void setMDMConnectionOK(Context context, boolean connectionOK){
        if (!WorkUtils.isDirectBoot(context)){
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
            editor.putBoolean(SHARED_PREF_MDM_CONNECT_SUCCESS, connectionOK);
            editor.apply();
        }
        setMDMConnectionOKforDirectboot(connectionOK);
    }

    public static void setMDMConnectionOKforDirectboot(boolean connectionOK){
        Utils.putBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_MDM_CONNECT_SUCCESS, connectionOK, true);
    }

    /**
     * Unlike most flags here, the default is true in both stores: a device that never recorded a
     * failure is treated as connected.
     */
    public static boolean isMDMConnectionOK(Context context){
        boolean connectionOK = true;

        if (WorkUtils.isDirectBoot(context)){
            connectionOK = isMDMConnectionOKforDirectBoot();
        } else {
            connectionOK = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_MDM_CONNECT_SUCCESS, true);
        }
        return connectionOK;
    }

    public static boolean isMDMConnectionOKforDirectBoot(){
        return Utils.getBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_MDM_CONNECT_SUCCESS, true, true);
    }

    public static void setRooted(Context context, boolean rooted){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_ROOTED, rooted);
        editor.apply();
    }

    public static boolean isRooted(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_ROOTED, false);
    }

    public static void setAGURL(Context context, String agURL){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_AG_URL, agURL);
        editor.apply();
    }

    /**
     * Returns null, not "", when no gateway URL is stored.
     */
    public static String getAGURL(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_AG_URL, null);
    }

    public static void setAthenaAuthDomain(Context context, String value){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_ATHENA_AUTH_DOMAIN, value);
        editor.apply();
    }

    public static String getAthenaAuthDomain(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_ATHENA_AUTH_DOMAIN, null);
    }

    /**
     * Plain alias of isWorkspaceUserModeEnabled, so both give the same answer in every boot state.
     */
    public static boolean isWorkspaceEnabled(Context context){
        return isWorkspaceUserModeEnabled(context);
    }


    public static void setMobileAppAggregationV2Indicator(Context context,String value){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_MOBILE_APP_AGGREGATION_V2_INDICATOR, value);
        editor.apply();
    }


    /**
     * Parsed through MobileAppAggregationType.fromString. "ON" and "1" give true; "OFF", null and
     * any other text give false. The match is case-sensitive, so "on" gives false.
     */
    public static boolean isMobileAppAggregationV2IndicatorSet(Context context){
        String value = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_MOBILE_APP_AGGREGATION_V2_INDICATOR, null);
        MobileAppAggregationType type = WorkUtils.MobileAppAggregationType.fromString(value);
        return (type == MobileAppAggregationType.ENABLED);
    }

    /**
     * The stored mobile app aggregation flag (the server's setting kept at enrollment) as a number:
     * 1 when on, 0 when off.
     */
    public static int getMobileAppAggregationValue(Context context) {
        return isMobileAppAggregationV2IndicatorSet(context) ? 1 : 0;
    }

    public static void setSfaasStoreUrl(Context context, String url) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_SFAAS_STORE_URL, url);
        editor.apply();
    }

    public static String getSfaasStoreUrl(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_SFAAS_STORE_URL, null);
    }

    /**
     * Main file and mirror both default to null. The mirror copy is read through getlargeString,
     * the partner of the putlargeString used by setAppCURLforDirectBoot, not through getString.
     */
    public static String getAppCURL(Context context){
        String appcURL = null;
        if (WorkUtils.isDirectBoot(context)){
            appcURL = getAppCURLForDirectBoot();
        } else {
            appcURL = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_APPC_URL, null);
        }
        return appcURL;
    }

    /**
     * Keep this reader paired with setAppCURLforDirectBoot: both go through the large-string
     * helpers, while most other mirrored values here use putString/getString.
     */
    public static String getAppCURLForDirectBoot(){
        return Utils.getlargeString(Utils.getDirectbootSharedPref(), SHARED_PREF_APPC_URL, null);
    }

    /**
     * Writes the main file first and the direct-boot copy second; getServerType and
     * isMAMAccountMissing both start from the value stored here.
     */
    public static void setAppCURL(Context context, String appcURL){

        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_APPC_URL, appcURL);
        editor.apply();

        setAppCURLforDirectBoot(appcURL);
    }

    public static void setAppCURLforDirectBoot(String appcURL){
        Utils.putlargeString(Utils.getDirectbootSharedPref(), SHARED_PREF_APPC_URL, appcURL);
    }

    /**
     * The defaults differ by store: the direct-boot copy defaults to true and the main file to
     * false. On a fresh device nothing has written the key yet, so this returns true while locked
     * and false after unlock.
     */
    public static boolean isWorkspaceUserModeEnabled(Context context){
        boolean isUserWorkMode;
        if (WorkUtils.isDirectBoot(context)){
            isUserWorkMode = isWorkspaceModeEnabledforDirectBoot();
        } else {
            isUserWorkMode = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_WORKSPACE_USER_MODE_ENABLED, false);
        }
        return isUserWorkMode;
    }

    public static boolean isWorkspaceModeEnabledforDirectBoot(){
        return Utils.getBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_WORKSPACE_USER_MODE_ENABLED, true, true);
    }

    public static void setWorkspaceUserModeEnabled(Context context, boolean isUserWorkMode){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_WORKSPACE_USER_MODE_ENABLED, isUserWorkMode);
        editor.apply();

        setWorkspaceUserModeEnabledForDirectBoot(isUserWorkMode);
    }

    public static void setWorkspaceUserModeEnabledForDirectBoot(boolean isUserWorkMode){
        Utils.putBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_WORKSPACE_USER_MODE_ENABLED, isUserWorkMode, true);
    }

    public static String getAthenaOID(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_ATHENA_OID, null);
    }

    public static void setAthenaOID(Context context, String oidAtheana){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_ATHENA_OID, oidAtheana);
        editor.apply();
    }

    /**
     * Both stores default to null, so the "" initial value is never returned; callers must handle
     * null.
     */
    public static String getDeviceId(Context context){
        String devdiceID = "";

        if (WorkUtils.isDirectBoot(context)){
            devdiceID = getDeviceIDForDirectBoot();
        } else {
            devdiceID = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_DEVICE_ID, null);
        }
        return devdiceID;
    }

    public static String getDeviceIDForDirectBoot(){
        return Utils.getString(Utils.getDirectbootSharedPref(), SHARED_PREF_DEVICE_ID, null, true);
    }

    /**
     * Mirrored setter; a null id removes the key from the main file.
     */
    public static void setDeviceId(Context context, String devdiceID){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_DEVICE_ID, devdiceID);
        editor.apply();
        setDeviceIdforDirectBoot(devdiceID);
    }

    public static void setDeviceIdforDirectBoot(String devdiceID){
        Utils.putString(Utils.getDirectbootSharedPref(),SHARED_PREF_DEVICE_ID, devdiceID, true);
    }

    public static String getGTAURL(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_GTA_URL, null);
    }

    public static void setGTAURL(Context context, String gtaURL){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_GTA_URL, gtaURL);
        editor.apply();
    }

    public static String getGTAEmail(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_GTA_EMAIL, null);
    }

    public static void setGTAEmail(Context context, String gtaEmail){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_GTA_EMAIL, gtaEmail);
        editor.apply();
    }

    public static String getSupportPhone(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_SUPPORT_PHONE, null);
    }

    public static void setSupportPhone(Context context, String supportPhone){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_SUPPORT_PHONE, supportPhone);
        editor.apply();
    }

    public static String getSupportEmail(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_SUPPORT_EMAIL, null);
    }

    public static void setSupportEmail(Context context, String supportCach){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_SUPPORT_EMAIL, supportCach);
        editor.apply();
    }

    /**
     * The "required" flag for MDM enrollment, separate from the flag written by
     * setDeviceManagement even though both default to false.
     */
    public static void setDeviceManagementObligatory(Context context, boolean mdmEnroll){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_MDM_ENROLL_REQUIRED, mdmEnroll);
        editor.apply();
    }

    public static boolean isDeviceManagementObligatory(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_MDM_ENROLL_REQUIRED, false);
    }

    public static void setCitrixMAMRequired(Context context, boolean citrixMAM){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_MAM_REQUIRED, citrixMAM);
        editor.apply();
    }

    public static boolean isCitrixMAMRequired(Context context){
        // Reads, logs and returns. The default false means MAM is not required until a value is
        // stored.
        boolean mamRequired = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_MAM_REQUIRED, false);
        logger.d("isCitrixMAMRequired: " + mamRequired);
        return mamRequired;
    }

    public static void setDeviceManagement(Context context, boolean rpmEnrollRequired){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_DEVICE_MANAGEMENT, rpmEnrollRequired);
        editor.apply();

    }

    public static boolean isDeviceManagement(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_DEVICE_MANAGEMENT, false);
    }

    public static void setEnforceWSApp(final Context context, boolean enforceWSApp){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_ENFORCE_WS_APP, enforceWSApp);
        editor.apply();
    }

    public static boolean isWSAppEnforced(final Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_ENFORCE_WS_APP, false);
    }

    public static void setLegacyMode(final Context context, boolean legacyMode){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_LEGACY_MODE, legacyMode);
        editor.apply();
    }

    public static boolean isLegacyMode(final Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_LEGACY_MODE, false);
    }

    /**
     * Clears every key in workSettings, including FTU state, device id, enrollment mode and server
     * mode. The direct-boot copies, "FileConn", "HDX", the app-update file and the app-reference
     * file keep their values. AuthControllerPresenterImpl.cleanup() runs after the clear is
     * queued.
     */
    public static void clearMAMSettings(Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        AuthControllerPresenterImpl.cleanup();
    }

    /**
     * Order: settings file first, then the stored user name, then the site password. If password
     * removal throws InvalidEntropyException, the trace is printed and the method returns
     * normally, so the first two steps still stand.
     */
    public static void startOverFromFTU(Context context){
        clearMAMSettings(context);
        GenericSecretVault.deleteItem(context, "username");
        try {
            SiteHelper.deletePasswordFromVaultDuringFTU();
        } catch (InvalidEntropyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides from the profile's SiteServices and records the answer as a side effect: a web UI
     * present with no stocktake service gives true, any other combination gives false. If the
     * profile or its services are missing, it returns false and the stored flag keeps its previous
     * value.
     */
    public static boolean isX1StoreFrontServer(int siteRowId){
        SiteServices siteServices = null;
        ProfileData profileData = ProfileManager.getInstance().getProfile(siteRowId);
        if(profileData != null){
            siteServices = profileData.getAccountServices();
        }

        if(siteServices == null){
            return false;
        }
        
        if(siteServices.m_webUI != null && siteServices.m_stocktakeService == null){
            WorkUtils.setX1StoreFrontServer(Monitor.getAppContext(), true);
            return true;
        } else {
            WorkUtils.setX1StoreFrontServer(Monitor.getAppContext(), false);
            return false;
        }
    }

    /**
     * Reads only the flag last recorded by the int overload or setX1StoreFrontServer; it does not
     * consult the profile.
     */
    public static boolean isX1StoreFrontServer(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_IS_X1STOREFRONT_SERVER, false);
    }

    public static void setX1StoreFrontServer(Context context, boolean isX1StoreFrontServer){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_IS_X1STOREFRONT_SERVER, isX1StoreFrontServer);
        editor.apply();
    }

    /**
     * Uses the stored server version, or the stored store version when that is null or empty, and
     * compares it part by part with version. Example: "10.2.1" against "10.1" returns true at the
     * second part (2 > 1); "10.1" against "10.1" returns defaultResult; "10.1.0" against "10.1"
     * returns true because the extra part counts as greater. No stored version gives false.
     */
    public static boolean isServerVersionGreaterThan(String version, boolean defaultResult) {

        String serverVersion = getServerVersion(Monitor.getAppContext());


        if (serverVersion == null || serverVersion.isEmpty()) {
            serverVersion = getTiffanyStoreVersion(Monitor.getAppContext());
        }

        if(serverVersion != null && !serverVersion.isEmpty()) {
            try {
                String[] serverVersionParts = serverVersion.split("\\.");
                String[] minVersionParts = version.split("\\.");
                // Only the shared prefix of parts is compared numerically; any remaining length
                // difference is settled after the loop.
                int len = serverVersionParts.length < minVersionParts.length ? serverVersionParts.length : minVersionParts.length;

                for(int i=0; i < len; ++i) {
                    // Each part must parse as an int after trim. Text such as "10.1b", or a null
                    // version argument, throws, and the catch below turns that into false rather
                    // than defaultResult.
                    int nServer = Integer.parseInt(serverVersionParts[i].trim());
                    int nMin = Integer.parseInt(minVersionParts[i].trim());

                    if(nServer < nMin) {
                        return false;
                    }

                    if(nServer > nMin) {
                        return true;
                    }
                }

                // Common parts are equal: the version with more parts is the greater one
                if(serverVersionParts.length > minVersionParts.length) {
                    return true;
                } else if(serverVersionParts.length < minVersionParts.length) {
                    return false;
                }
                return defaultResult;
            } catch(Exception ex){ ex.printStackTrace(); return false;}
        }
        return false;
    }

    /**
     * Uses the same version sources as isServerVersionGreaterThan. It returns true when the major
     * part is above 10, or when it equals 10 and the minor part is at least 1. Example: "10.0"
     * gives false, "10.1" and "11.0" give true. A version with a single part such as "10" throws
     * on the missing minor part, and the catch leaves the result false.
     */
    public static boolean isServerMidasOrNewer()  {

        boolean midasOrNewer = false;
        int SERVER_MAJOR_VERSION = 10;
        int SERVER_MINOR_VERSION = 1;

        String serverVersion = getServerVersion(Monitor.getAppContext());
        
        if (serverVersion == null || serverVersion.isEmpty()) {
            serverVersion = getTiffanyStoreVersion(Monitor.getAppContext());
        }

        if(serverVersion != null && !serverVersion.isEmpty()) {
            try {
                String[] serverVersionParts = serverVersion.split("\\.");

                int nMajor = Integer.parseInt(serverVersionParts[0].trim());
                int nMinor = Integer.parseInt(serverVersionParts[1].trim());
                if (nMajor > SERVER_MAJOR_VERSION) {
                	midasOrNewer = true;
                } else if (nMajor == SERVER_MAJOR_VERSION) {
                	if (nMinor >= SERVER_MINOR_VERSION) {
                		midasOrNewer = true;
                	}
                }
            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
        
        return midasOrNewer;
    }

    
    /**
     * Stored in the "FileConn" file, not workSettings, so clearMAMSettings does not reset this
     * flag.
     */
    public static void setPostMAMEnrollFlag(Context context, boolean postMAMEnroll) {
         SharedPreferences.Editor editor = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit();
         editor.putBoolean("postMAMEnroll", postMAMEnroll);
         editor.apply();
    }

    public static boolean getPostMAMEnrollFlag(Context context) {
         return context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getBoolean("postMAMEnroll", false);
    }


    public static void setServerBranded(Context context, boolean serverBranded) {
         SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
         editor.putBoolean(SHARED_PREF_SERVER_HAS_BRANDING, serverBranded);
         editor.apply();
    }

    public static boolean isServerBranded(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_SERVER_HAS_BRANDING, false);
    }

    /**
     * Besides writing both stores, every call passes the current shared-device state from
     * SharedDevice.isXMESharedDevice to the agent, whether ftuComplete is true or false.
     */
    public static void setFtuComplete(Context context, boolean ftuComplete) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_FTU_COMPLETE, ftuComplete);
        editor.apply();

        setFtuCompleteforDirectBoot(ftuComplete);

        MDXAgent.setSharedDeviceMode(SharedDevice.isXMESharedDevice(context));
    }

    public static void setFtuCompleteforDirectBoot(boolean ftuComplete){
        Utils.putBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_FTU_COMPLETE, ftuComplete, true);
    }

    public static boolean getFtuCompleteforDirectBoot(){
        return Utils.getBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_FTU_COMPLETE, false, true);
    }

    /**
     * Chooses the store by lock state. Both default to false, so a device that never finished FTU
     * reports incomplete in either state.
     */
    public static boolean isFtuComplete(final Context context) {
        boolean ftuComplete = false;
        if (WorkUtils.isDirectBoot(context)){
            ftuComplete = getFtuCompleteforDirectBoot();
        } else {
            ftuComplete = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_FTU_COMPLETE, false);
        }
        return ftuComplete;
    }

    public static boolean isScreenCaptureEnabled(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SECURITY, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_SCREEN_CAPTURE_ENABLED, false);
    }

    /**
     * On an AFW-enrolled device it returns true at once and leaves the window flags as they are.
     * Otherwise, on Lollipop or later, FLAG_SECURE is cleared when capture is allowed and set when
     * it is not; on older releases the flags stay untouched but the stored value is still
     * returned.
     */
    public static boolean setScreenCaptureState(final Window window, Context context) {
        boolean bScreenCaptureEnabled = isScreenCaptureEnabled(context);
        logger.d("Is debug? false; Is QA? false; is AW: " + EMMUtil.isAFWEnrolled(context));
        if (EMMUtil.isAFWEnrolled(context)) {
            logger.d("Screen Capture set to allow when running debug/qa apk");
            return true;
        }

        if (Util.ATLEAST_LOLLIPOP) {
            logger.d("Enable screen capture? " + bScreenCaptureEnabled);
            if (bScreenCaptureEnabled) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            } else {
                // FLAG_SECURE makes the system block screenshots and hide the window contents in
                // the recent-apps view.
                window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        return bScreenCaptureEnabled;
    }

    /**
     * Clear preferences Preferences->Security
     * @param context
     */
    public static void clearSecuritySharedPref(Context context) {
        logger.d("clear SharedPreferences for Preferences->Security");
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SECURITY, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public static void setWebUICapability(Context context, boolean webuiCapable){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_CAPABILITY_X1_WEBUI, webuiCapable);
        editor.apply();
    }

    public static boolean isWebUICapable(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_CAPABILITY_X1_WEBUI, false);
    }

    /**
     * Not mirrored and defaults to false, like the other server capability flags stored next to
     * it.
     */
    public static void setForcePushRequiredApps(Context context, boolean forcePush){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_FORCE_PUSH_REQ_APPS, forcePush);
        editor.apply();
    }

    public static boolean isForcePushRequiredAppsCapable(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_FORCE_PUSH_REQ_APPS, false);
    }

    public static void setXMESharedDevicesCapability(Context context, boolean sharedDevicesCapable){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_CAPABILITY_XME_SHARED_DEVICES, sharedDevicesCapable);
        editor.apply();
    }

    public static boolean isMultiModeEnabled(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_MULTI_MODE_ENABLED, false);
    }

    public static void setMultiModeEnabled(Context context, boolean multiModeEnabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_MULTI_MODE_ENABLED, multiModeEnabled);
        editor.apply();
    }

    public static boolean isCemAuthServer(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_CEM_AUTH_ENABLED, false);
    }

    public static void setCemAuthServer(final Context context, boolean isCemAuthServer) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_CEM_AUTH_ENABLED, isCemAuthServer);
        editor.apply();
    }

    public static boolean isMultiModeEnrolled(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_MULTI_MODE_ENROLLED, false);
    }

    public static void setMultiModeEnrolled(Context context, boolean multiModeEnrolled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_MULTI_MODE_ENROLLED, multiModeEnrolled);
        editor.apply();
    }

    public static boolean isXMESharedDevicesCapable(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_CAPABILITY_XME_SHARED_DEVICES, false);
    }
    
    public static void setServerVersion(Context context, String serverVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_SERVER_VERSION, serverVersion);
        editor.apply();
    }

    public static String getServerVersion(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_SERVER_VERSION, "");
    }

    public static void setTiffanyStoreVersion(Context context, String tiffanyStoreVersion){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_TIFFANYSTORE_VERSION, tiffanyStoreVersion);
        editor.apply();
    }
    /**
     * Returns null, not "", when unset; the version checks above treat null and empty alike before
     * falling back.
     */
    public static String getTiffanyStoreVersion(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_TIFFANYSTORE_VERSION, null);
    }

    public static void setSupportLogUploadTokenRquestUrl(Context context, String url) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_SUPPORT_LOG_UPLOAD_TOOKEN_REQUEST, url);
        editor.apply();
    }
    public static String getSupportLogUploadTokenRquestUrl(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_SUPPORT_LOG_UPLOAD_TOOKEN_REQUEST, null);
    }

    public static boolean isNeededRefreshPolicy(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_NEED_TO_REFRESH_POLICY, false);
    }

    public static void setRefreshPolicy(Context context, boolean needRefreshPolicy) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_NEED_TO_REFRESH_POLICY, needRefreshPolicy);
        editor.apply();
    }

    public static void setCustomerEnvironment(final Context context, String environment) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_CUSTOMER_ENVIRONMENT, environment);
        editor.apply();
    }

    /**
     * Falls back to the literal "commercial" when no environment is stored.
     */
    public static String getCustomerEnvironment(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_CUSTOMER_ENVIRONMENT, "commercial");
    }
   
    public static void setServerShtpProtocolVersion(final Context context, int version) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putInt(SHARED_PREF_SERVER_SHTP_PROTOCOL_VERSION, version);
        editor.apply();
    }

    /**
     * Returns protocol version 2 when the server never reported one.
     */
    public static int getServerShtpProtocolVersion(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getInt(SHARED_PREF_SERVER_SHTP_PROTOCOL_VERSION, 2);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case; null, "1" or "yes" all
     * store false.
     */
    public static void setTiffanyStoreHeaders(final Context context, String headers) {
        Boolean tiffanyStoreHeaders = Boolean.parseBoolean(headers);
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_TIFFANY_STORE_HEADERS, tiffanyStoreHeaders);
        editor.apply();
    }

    public static boolean getTiffanyStoreHeaders(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_TIFFANY_STORE_HEADERS, false);
    }
   
    /**
     * True only when the per-profile server check is false (this call also records that flag),
     * serverType is not MDM_TYPE, and isServerMidasOrNewer is false, that is the stored version is
     * below 10.1 or cannot be parsed.
     */
    public static boolean isBackwardSupportTitanOrOlderServerUI(ServerType serverType, int siteRowId){
        return !isX1StoreFrontServer(siteRowId) &&
                serverType != ServerType.MDM_TYPE && !isServerMidasOrNewer();
    }

    public static void setRefreshInterval(final Context context, long refreshInterval) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putLong(SHARED_PREF_ADS_REFRESH_INTERVAL, refreshInterval);
        editor.apply();
    }

    /**
     * Returns the literal fallback when no interval has been stored; setRefreshInterval overrides
     * it.
     */
    public static long getRefreshInterval(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getLong(SHARED_PREF_ADS_REFRESH_INTERVAL, 259200000L);
    }

    public static long getLastRefreshTime(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getLong(SHARED_PREF_ADS_LAST_REFRESH_TIME, 0);
    }

    public static void setLastRefreshTime(final Context context, long lastRefreshTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putLong(SHARED_PREF_ADS_LAST_REFRESH_TIME, lastRefreshTime);
        editor.apply();
    }

    /**
     * A positive id is returned unchanged. Otherwise the first row of the profiles query supplies
     * _id. Example: -1 with a first profile row whose _id is 3 returns 3; with no profile rows the
     * input stays -1 and a DeliveryServicesException with StatusErrorOther is thrown.
     */
    public static int getModifiedProfileId(int profileRowId) throws DeliveryServicesException {
        if(profileRowId != -1 && profileRowId > 0) {
            logger.d("getModifiedProfileId - Profile Row ID is valid");
            return profileRowId;
        }
        //Get Profile Row ID from DB
        int newProfileRowId = profileRowId;
        Cursor siteCursor = SiteHelper.getAllProfilesWithColumns(AndroidDatabaseHelper.getHelper(Monitor.getAppContext()),
                new String[]{"_id", "siteType"});
        // On an empty cursor moveToFirst is false and newProfileRowId keeps the caller's invalid
        // id, which sends control to the throw below.
        if (siteCursor.moveToFirst()) {
            newProfileRowId = siteCursor.getInt(siteCursor.getColumnIndex("_id"));
        }
        // The cursor is closed before the validity check, so it is released on the throwing path
        // too. An exception thrown while reading the row would skip this close.
        siteCursor.close();

        if(newProfileRowId != -1 && newProfileRowId > 0) {
            logger.d("getModifiedProfileId - Retrieved valid profile row ID from DB");
            return newProfileRowId;
        } else{
            logger.e("getModifiedProfileId - Unable to get a valid profile row ID. profileId = " + newProfileRowId);
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorOther);
        }
    }

    public static void setShouldDeRegister(final Context context, boolean derRegister) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_DE_REGISTER, derRegister);
        editor.apply();
    }

    public static boolean getShouldDeRegister(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_DE_REGISTER, false);
    }

    /**
     * storeName must not be null, since toCharArray is called on it. The raw name goes to the file
     * and to UriUtils. The encoded copy is replaced every time, with "" when no special character
     * is found, so an encoded name left from a previous store does not survive.
     */
    public static void setCurrentStoreName(final Context context, String storeName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_CURRENT_STORE_NAME, storeName);
        editor.apply();

        UriUtils.setStore(storeName);

        if(UriUtils.containSpecialChar(storeName.toCharArray())) {
            setCurrentEncodedStoreName(context , UriUtils.encodeName(storeName));
        } else {
            setCurrentEncodedStoreName(context , "");
        }
    }

    /**
     * Keeps the stored encoded name and UriUtils.setEncodedStore in step; setCurrentStoreName is
     * the only caller shown.
     */
    private static void setCurrentEncodedStoreName(final Context context, String storeName) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_CURRENT_ENCODED_STORE_NAME, storeName);
        editor.apply();

        UriUtils.setEncodedStore(storeName);
    }

    public static String getCurrentStoreName(final Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_CURRENT_STORE_NAME, "");
    }

    public static String getCurrentEncodedStoreName(final Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_CURRENT_ENCODED_STORE_NAME, "");
    }

    /**
     * If the profile id cannot be resolved, the failure is logged and the agent is not called, so
     * the signed-off state stays as it was.
     */
    public static void setUserSignedOff(boolean isUserSigningOffStatus, int profileRowId){
        logger.d("Setting user signed off = " + isUserSigningOffStatus);
        try{
            MDXAgent.setUserSignedOff(isUserSigningOffStatus, getModifiedProfileId(profileRowId));
        } catch (DeliveryServicesException ex){
            logger.w("Failed to get modified profile ID for ID=" + profileRowId, ex);
        }
    }

    /**
     * If resolution fails, the original, possibly non-positive, id is still passed to the agent
     * rather than returning early.
     */
    public static boolean getUserSignedOff(int profileRowId){
        try{
            profileRowId = getModifiedProfileId(profileRowId);
        } catch (DeliveryServicesException ex){
            logger.w("Failed to get modified profile ID for ID=" + profileRowId, ex);
        }
        return MDXAgent.getUserSignedOff(profileRowId);
    }

    /**
     * The period handed to the agent comes from MAMHelper.getContainerSelfDestructPeriod for the
     * same profile row.
     */
    public static void setDeviceCheckAlarm(Context context, int profileRowId){
        logger.d("setContainerCurrentActivityStartTime");
        MDXAgent.setDeviceCheckAlarm(context, MAMHelper.getContainerSelfDestructPeriod(context, profileRowId), profileRowId);
    }

    /**
     * Nougat and Marshmallow use their compatibility helpers. Only the older path queries
     * DevicePolicyManager itself, and it accepts only ENCRYPTION_STATUS_ACTIVE: inactive,
     * activating or unsupported all give false, as does any exception.
     */
    public static boolean isStorageEncryptionActive(Context context) {
        boolean encrpytedSuccess = false;

        if(Util.ATLEAST_NOUGAT){
            encrpytedSuccess = Nougat.nougatIsStorageEncryptionActive(context);
        } else if(Util.ATLEAST_MARSHMALLOW) {
            encrpytedSuccess = Marshmallow.marshmallowIsStorageEncryptionActive(context);
        } else {
            try {
                // Detect the status of device encryption.(ensure the device is encrypted)
                int status = ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE)).getStorageEncryptionStatus();
                logger.d("getStorageEncryptionStatus returns: " + status);

                // ENCRYPTION_STATUS_ACTIVE is the only acceptable status for compliance.
                if (status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
                    encrpytedSuccess = true;
                }
                // It means we fail to get device encrypted status(Exception occured.)
            } catch (Exception e) {
                logger.e("Exception occurred getting storage encryption status: ", e);
            }
        }
        return encrpytedSuccess;
    }

    /**
     * Save LDAP Attributes in Secret Vault and MDX SDK
     */
    public static void setLdapAttributesAndPassToMDX( Context context, String jsonAttribute){
        logger.d("setLdapAttributesAndPassToMDX");
        if (jsonAttribute != null && context != null) {
            GenericSecretVault.setStringValue(context, "LDAP_ATTRIBUTES", jsonAttribute);
            MDXAgent.setLdapAttributes(jsonAttribute);
        }
    }

    /**
     * A null context gives false instead of throwing; the setter below likewise ignores a null
     * context.
     */
    public static boolean isCredentialStoreEnabled(final Context context){
        if(context == null)
            return false;
        else
            return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_CREDENTIAL_STORE_ENABLED, false);
    }

    public static void setCredentialStoreEnabled(final Context context, boolean bEnabled) {
        if(context != null){
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
            editor.putBoolean(SHARED_PREF_CREDENTIAL_STORE_ENABLED, bEnabled);
            editor.apply();
        }
    }

    /**
     * After handing the bytes to the agent, the caller's array is overwritten with zeros in place.
     * Callers must not read the password from that array afterwards. A null array is ignored.
     */
    public static void saveADPasswordInMDXUserDictionary(byte[] password) {
        if(password != null){
            logger.d("Calling setADPasswordInMDXCredentialsDictionary() ");
            MDXAgent.setADPasswordInMDXCredentialsDictionary(password);
            Arrays.fill(password, (byte)0);
        }
    }

    public static void setSupportAppVersionCapability(Context context, boolean supportsAppVersion) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_CAPABILITY_SUPPORT_APP_VERSION, supportsAppVersion);
        editor.apply();
    }

    public static boolean isSupportAppVersionCapable(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_CAPABILITY_SUPPORT_APP_VERSION, false);
    }

    public static void setEnrollmentType(final Context context, String enrollmentType) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_ENROLLMENT_TYPE, enrollmentType);
        editor.apply();
    }

    public static String getEnrollmentType(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_ENROLLMENT_TYPE, null);
    }

    /**
     * The constant is on the left of equals, so a null stored type gives false rather than a
     * NullPointerException.
     */
    public static boolean isEnrollmentTypeIdp(Context context) {
        return ENROLLMENT_TYPE_IDP.equals(WorkUtils.getEnrollmentType(context));
    }

    public static void setAWVersion(final Context context , String afwVersion){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_AFW_VERSION, afwVersion);
        editor.apply();
    }

    public static String getAWVersion(final Context context){
        // Falls back to "v1" when no AFW version was stored.
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_AFW_VERSION, "v1");
    }

    public static void setAWMangementType(final Context context, String afwManageType){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_AFW_MANAGEMENT_TYPE, afwManageType);
        editor.apply();
    }

    public static String getAWManagementType(final Context context){
        // Falls back to a fixed literal management type when none was stored.
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_AFW_MANAGEMENT_TYPE, "google");
    }

    /**
     * The site's own support email wins; when it is null or empty, the value stored by
     * setSupportEmail is used, which may itself be null. getAccountServices must return a non-null
     * object, because its field is read directly.
     */
    public static String getXMSupportEmail(final Context context, AndroidDatabaseHelper dbHelper, int nProfileRowID){
        final SiteServices rpmSiteService = SiteServices.getAccountServices(dbHelper, nProfileRowID);
        final String supportEmail = rpmSiteService.m_supportEmail;
        return (TextUtils.isEmpty(supportEmail)) ? WorkUtils.getSupportEmail(context) : supportEmail;
    }

    /**
     * putStringSet stores the given set's members; the getter below always hands back a fresh
     * copy.
     */
    public static void setHiddenAppsInAfw(final Context context, Set<String> hiddenApps) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putStringSet(SHARED_PREF_AFW_APPS_TO_HIDE, hiddenApps);
        editor.apply();
    }

    /**
     * SharedPreferences forbids changing the set returned by getStringSet, so it is copied into a
     * new HashSet that callers may change. A missing key gives an empty set, never null.
     */
    public static  Set<String> getHiddenAppsInAfw(final Context context) {
        Set<String> hiddenAppPackages =  context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getStringSet(SHARED_PREF_AFW_APPS_TO_HIDE, null);
        Set<String> result = new HashSet<>();
        if(hiddenAppPackages != null){
            result = new HashSet<>(hiddenAppPackages);
        }
        return result;
    }

    public static void setDeviceProvisioningCompleteInDeviceOwnerMode(final Context context, boolean deviceProvisioned){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(DEVICE_PROVISIONING_STATUS, deviceProvisioned);
        editor.apply();
    }

    public static boolean isDeviceProvisioningCompleteInDeviceOwnerMode(final Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(DEVICE_PROVISIONING_STATUS, false);
    }


    public static void setSecureHubSignedIn(final Context context, boolean signIn) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_SECURE_HUB_SIGNED_IN, signIn);
        editor.apply();
    }

    public static boolean isSecureHubSignedIn(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_SECURE_HUB_SIGNED_IN, false);
    }


    /**
     * Returns 0 when the dialog was never recorded as shown.
     */
    public static long getFrontDoorDialogLastShownTime(final Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getLong(SHARED_PREF_FRONTDOOR_DIALOG_LAST_SHOWN, 0L);
    }

    public static void setFrontDoorDialogLastShownTime(final Context context, final long lastShownTimeInMills) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putLong(SHARED_PREF_FRONTDOOR_DIALOG_LAST_SHOWN, lastShownTimeInMills);
        editor.apply();
    }

    public static void setDisabledAppsList(final Context context, Set<String> disabledApps) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putStringSet(SHARED_PREF_DISABLED_APPS, disabledApps);
        editor.apply();
    }

    /**
     * Same copy-on-read rule as getHiddenAppsInAfw: an empty set when unset, and a copy callers
     * may change.
     */
    public static  Set<String> getDisabledAppsList(final Context context) {
        Set<String> disabledApps =  context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getStringSet(SHARED_PREF_DISABLED_APPS, null);
        Set<String> result = new HashSet<>();
        if(disabledApps != null){
            result = new HashSet<>(disabledApps);
        }
        return result;
    }

    /**
     * List of system app to enable in work profile
     * @param context
     * @param apps
     */
    public static void setWorkProfileSystemAppWhiteList(final Context context, Set<String> apps) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putStringSet(SHARED_PREF_SYSTM_APP_WHITELIST_WORK_PROFILE, apps);
        editor.apply();
    }

    /**
     * Same copy-on-read rule: an empty set when unset, otherwise a copy callers may change.
     */
    public static  Set<String> getWorkProfileSystemAppWhiteList(final Context context) {
        Set<String> systemAppWhitelist =  context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getStringSet(SHARED_PREF_SYSTM_APP_WHITELIST_WORK_PROFILE, null);
        Set<String> result = new HashSet<>();
        if(systemAppWhitelist != null){
            result = new HashSet<>(systemAppWhitelist);
        }
        return result;
    }
    
    /**
     * Writes the same key as setSfaasStoreUrl, so either setter overwrites the other and either
     * getter reads the same value.
     */
    public static void setSFaaSStoreUrl( Context context, String url ){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_SFAAS_STORE_URL, url);
        editor.apply();
    }

    public static String getSFaaSStoreUrl( Context context ){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_SFAAS_STORE_URL, null);
    }

    /**
     * Set whether full wipe has been pushed by going into preferences.
     * @param context
     * @param isFullWipePushed
     */
    public static void setFullWipePushed( final Context context, boolean isFullWipePushed ) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_FULL_WIPE_PUSHED, isFullWipePushed);
        editor.apply();
    }
    
    public static boolean isFullWipePushed( final Context context ) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(
                SHARED_PREF_FULL_WIPE_PUSHED, false);
    }
    
    /**
     * Set whether full wipe should wipe SD card by going into preferences.
     * @param context
     * @param isFullWipeSdcard
     */
    public static void setFullWipeSdCard( final Context context, boolean isFullWipeSdcard ) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_FULL_WIPE_SD_CARD, isFullWipeSdcard);
        editor.apply();
    }
    
    /**
     * SD card wiping is reported only when a full wipe was also pushed. With the SD flag true but
     * the wipe flag false, the result is false.
     */
    public static boolean shouldFullWipeWipeSdCard( final Context context ) {
        if(!isFullWipePushed(context)){
            //Full wipe was not pushed so do not set to true
            logger.i("Full wipe is not pushed. Do nothing to SD Card");
            return false;
        }
        
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(
                SHARED_PREF_FULL_WIPE_SD_CARD, false);
    }
    
    public static void setEnrollmentCertKeysize(final Context context, int keySize){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putInt(SHARED_PREF_ENROLLMENT_CERT_KEY_SIZE, keySize);
        editor.apply();
    }

    /**
     * Returns -99 when no key size was stored, so callers can tell "never set" apart from a real
     * size.
     */
    public static int getEnrollmentCertKeysize(final Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getInt(
                SHARED_PREF_ENROLLMENT_CERT_KEY_SIZE, -99);
    }

    /**
     * Checks whether the application is installed from the OS
     *
     * @param context
     * @return true when the application is installed properly, false
     *         otherwise
     */
    public static boolean isPackageInstalled(Context context, String packageName) {

        boolean packageFound = false;

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                packageFound = true;
            } catch (PackageManager.NameNotFoundException e) {
                logger.i("isPackageInstalled: package not found");
            } catch (Exception ex) {
                logger.w("isPackageInstalled: Failed to get package info.");
                packageFound = false;
            }
        }

        return packageFound;

    }

    /**
     * Returns the first gateway flagged bDefault in list order, or null when none is. storeInfo
     * and its gateway list must be non-null.
     */
    public static GatewayInfo getDefaultGateway(StoreInfo storeInfo) {
        GatewayInfo krqGateway = null;

        for (GatewayInfo gw : storeInfo.getGateways()) {
            if (gw.bDefault) {
                krqGateway = gw;
                break;
            }
        }

        return krqGateway;
    }

    public static void setFlipToWorkspace(Context context, boolean flipToWorkspaces) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_FLIP_TO_WORKSPACE, flipToWorkspaces);
        editor.apply();
    }

    public static boolean shouldFlipToWorkspace(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_FLIP_TO_WORKSPACE, false);
    }

    public static void setSafetyNetAttestEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_SAFETYNET_ATTEST_ENABLED, enabled);
        editor.apply();
        setSafetyNetAttestEnabledForDirectBoot(enabled);
    }

    public static void setSafetyNetAttestEnabledForDirectBoot(boolean enabled){
        Utils.putBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_SAFETYNET_ATTEST_ENABLED, enabled, true);
    }

    public static boolean getSafetyNetAttestEnabledForDirectBoot(){
        return  Utils.getBoolean(Utils.getDirectbootSharedPref(), SHARED_PREF_SAFETYNET_ATTEST_ENABLED, false, true);
    }

    public static boolean isSafetyNetAttestEnabled(Context context){
        if (isDirectBoot(context)){
            return getSafetyNetAttestEnabledForDirectBoot();
        } else {
            return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_SAFETYNET_ATTEST_ENABLED , false);
        }
    }

    /**
     * While locked, the direct-boot copy is read; otherwise "FileConn". Both fall back to the
     * literal string "ip", not to null or "".
     */
    public static String getHostname(Context context){
        if(isDirectBoot(context)){
            return getHostnameForDirectBoot();
        } else {
            return context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getString("ip", "ip");
        }
    }

    public static String getHostnameForDirectBoot(){
        return Utils.getString(Utils.getDirectbootSharedPref(), "ip", "ip", true);
    }

    /**
     * Both stores default to port 0 when nothing is saved.
     */
    public static int getPortNumber(Context context) {
        if(isDirectBoot(context)){
            return getPortNumberForDirectBoot();
        } else {
            return context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getInt("port", 0);
        }
    }

    public static int getPortNumberForDirectBoot(){
        return Utils.getInt(Utils.getDirectbootSharedPref(), "port", 0, true);
    }

    /**
     * Reads the "path" value, defaulting to "zdm". The direct-boot read uses getlargeString like
     * the app-controller URL, not getString.
     */
    public static String getInstance(Context context){
        if(isDirectBoot(context)){
            return getInstanceForDirectBoot();
        } else {
            return context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getString("path", "zdm");
        }
    }

    public static String getInstanceForDirectBoot(){
        return Utils.getlargeString(Utils.getDirectbootSharedPref(), "path", "zdm");
    }

    /**
     * SSL use defaults to false in both stores.
     */
    public static boolean getUseSSL(Context context){
        if(isDirectBoot(context)){
            return getUseSSLForDirectBoot();
        } else {
            return context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getBoolean("usePortSSL", false);
        }
    }

    public static boolean getUseSSLForDirectBoot(){
        return Utils.getBoolean(Utils.getDirectbootSharedPref(), "usePortSSL", false, true);
    }

    /**
     * Proxy use defaults to true in both stores, unlike the SSL flag.
     */
    public static boolean getUseProxy(Context context){
        if(isDirectBoot(context)){
            return getUseProxyForDirectBoot();
        } else {
            return context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getBoolean("useProxy", true);
        }
    }

    public static boolean getUseProxyForDirectBoot(){
        return Utils.getBoolean(Utils.getDirectbootSharedPref(), "useProxy", true, true);
    }

    /**
     * The stored flag defaults to true in both stores; only an explicit false leads to the server
     * test below.
     */
    public static boolean getUseCert(Context context){
        boolean useCert = true;
        if(isDirectBoot(context)){
            useCert = Utils.getBoolean(Utils.getDirectbootSharedPref(), "useCert", true, true);
        } else {
            useCert = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getBoolean("useCert", true);
        }

        // A stored false defers to TellelinHelper.isZDMServer for the current server. Any
        // exception, including missing server info, gives false. A stored true returns true with
        // no server check.
        if (!useCert){
            try {
                return TellelinHelper.isZDMServer(context, TellelinHelper.getServerInfo(context).getServer());
            } catch (Exception e){
                return false;
            }
        }
        return true;
    }

    /**
     * While locked, the name comes from the direct-boot copy. Otherwise it comes from the secret
     * vault, and only when the vault already exists, so an uncreated vault gives null instead of
     * creating one.
     */
    public static String getUserName(Context context){
        if(isDirectBoot(context)){
            return getUserNameForDirectBoot();
        } else {
            String userService = null;

            if(SecretVaultProvider.alreadyExist(context)) {
                userService = GenericSecretVault.getStringValue(context, "username");
                logger.d("SecretVaultProvider alreadyExist userService:" + userService);
            } else {
                logger.d("SecretVaultProvider does not Exist");
            }

            return userService;
        }
    }

    public static String getUserNameForDirectBoot(){
        return Utils.getString(Utils.getDirectbootSharedPref(), "username", null, true);
    }

    /**
     * True only when the active network is connected and of type TYPE_WIFI. A null context, no
     * active network, or a mobile connection gives false.
     */
    public static boolean isWifiConnected(Context context){
        boolean connected = false;
        if (context != null){
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connManager.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isConnected()){
                if (activeInfo.getType() == ConnectivityManager.TYPE_WIFI)
                    connected = true;
            }
        }
        return connected;
    }

    public static void setShouldUseEmailForSamlAuth(Context context, boolean shouldUseEmail) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_SHOULD_USE_EMAIL_FOR_SAML, shouldUseEmail);
        editor.apply();
    }

    public static boolean getShouldUseEmailForSamlAuth(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_SHOULD_USE_EMAIL_FOR_SAML, false);
    }

    /**
     * Compares the stored enrollment mode with "cope"; the default "unknown" and a null value both
     * give false.
     */
    public static boolean isCopeEnabledForUser(Context context) {
        String enrollmentMode = WorkUtils.getEnrollmentMode(context);
        return "cope".equals(enrollmentMode);
    }
    
    /**
     * The app id is the key and referenceId the long value. referenceId must not be null, because
     * it is unboxed for putLong.
     */
    public static void addGooglePlayAppToSharedPreferences(Context context, String appId, Long referenceId){
        logger.d("add Google Play app " + appId + " to SharedPreferences");
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_GOOGLE_PLAY_APP, Context.MODE_PRIVATE).edit();
        editor.putLong(appId, referenceId);
        editor.apply();
    }
    
    /**
     * The contains check means an absent id causes no log line and no write.
     */
    public static void removeGooglePlayAppFromSharedPreferences(Context context, String appId){
        if(isGooglePlayAppAddedToSharedPreferences(context, appId)){
            logger.d("remove Google Play app " + appId + " from SharedPreferences");
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_GOOGLE_PLAY_APP, Context.MODE_PRIVATE).edit();
            editor.remove(appId);
            editor.apply();
        }
    }
    
    public static boolean isGooglePlayAppAddedToSharedPreferences(Context context, String appId){
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_GOOGLE_PLAY_APP, Context.MODE_PRIVATE);
        return sp.contains(appId);
    }
    
    /**
     * Returns -99 when the id is not stored. Use isGooglePlayAppAddedToSharedPreferences to tell
     * that apart from a stored -99.
     */
    public static Long getGooglePlayAppReferenceFromSharedPreferences(Context context, String appId){
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_GOOGLE_PLAY_APP, Context.MODE_PRIVATE);
        return sp.getLong(appId, -99l);
    }
    
    public static void clearGooglePlayAppSharedPreferences(Context context){
        logger.d("clear SharedPreferences for Google Play app");
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_GOOGLE_PLAY_APP, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Save the SHA algorithm migration total status to shared preference
     * @param context
     * @param shaMigrationStatus
     */
    public static void setShaMigrationTotalStatus( final Context context, long shaMigrationStatus ) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putLong(SHA_MIGRATION , shaMigrationStatus);
        editor.apply();
    }

    /*
    * Save the SHA algorithm migration status to shared preference
    * @param context
    * @param migrationType bit index of the migration to update
    * @param status True if cert is migrated for new SHA algorithm
    * */
    public static void setShaMigrationStatus ( final Context context, int migrationType , boolean status) {
        // With nothing stored, the mask starts at 7 (all three done) before the change. Example:
        // setShaMigrationStatus(ctx, 1, false) reads -1, uses 7, sees bit 1 (value 2) set, and
        // stores 7 - 2 = 5. A type at or above 3 is logged and nothing is written.
        if(migrationType < SHA_MIGRATION_MAX) {
            long shaMigrationStatus = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getLong(SHA_MIGRATION, -1);
            shaMigrationStatus = shaMigrationStatus == -1 ? 7 : shaMigrationStatus;
            if(status){
                shaMigrationStatus |= (1 << migrationType);
            }else{
                // Subtraction is used only when the bit is set, so clearing an already clear bit
                // leaves the mask unchanged instead of reducing it.
                if( ( shaMigrationStatus & (1 << migrationType ) ) != 0){
                    shaMigrationStatus -= (1 << migrationType);
                }
            }
            setShaMigrationTotalStatus(context, shaMigrationStatus);
        } else {
            logger.e("the input SHA migration type is greater than max!");
        }
    }
    /**
     * getShaMigrationStatus
     * @param context
     * @param migrationType bit index of the migration to check
     * @return True if cert is migrated for new SHA algorithm
     */
    public static boolean getShaMigrationStatus(final Context context, int migrationType ) {
        if(migrationType < SHA_MIGRATION_MAX) {
            long shaMigrationStatus = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getLong(SHA_MIGRATION, -1);
            // Nothing saved yet: report every migration type as done
            return shaMigrationStatus == -1 ? true :  (shaMigrationStatus & (1 << migrationType)) != 0;
        }else {
          logger.e("getShaMigrationStatus : the input SHA migration type is greater than max!");
          return false;
        }
    }

    /**
     * Set the App packages which cert will be silently installed
     * @param context
     * @param certAlias
     * @param packageIds
     */
    public static void setCertSilentAccessApps(final Context context, String certAlias, Set<String> packageIds){
        // Read, change, write: the current map is loaded, which drops aliases whose certificate no
        // longer passes CertificateInventory.checkCert, then certAlias gets the new package set,
        // replacing any earlier one, and the whole map is saved again.
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        Map<String, Set<String>> certSilentAccessApps  = getCertSilentAccessApps(context);
        certSilentAccessApps.put(certAlias, packageIds);
        JSONArray jsonArray = hashMapToJSONArray(certSilentAccessApps);
        String jsonString = jsonArray.toString();
        editor.putString(SHARED_PREF_AFW_SILENT_CERT_INSTALL, jsonString);
        editor.apply();
    }

    /**
     * Get the App packages which cert will be silently installed
     * @param context
     * @return Hashmap of certificate and app package ids of silently installed Apps
     */
    public static Map<String, Set<String>> getCertSilentAccessApps(final Context context){
        // Stored as a JSON array of objects, each with "key" for the cert alias and "packageIds"
        // for an array of package ids. With nothing stored, "[]" gives an empty map.
        Map<String, Set<String>> certSilentAppsMap  = new HashMap<>();
        try {
            String jsonArrayString = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_AFW_SILENT_CERT_INSTALL, "[]");
            JSONArray jsonArray = new JSONArray(jsonArrayString);
            certSilentAppsMap = jSONToHashMap(jsonArray);
            //Drop the certificates which are no longer present
            for (Iterator<String> it = certSilentAppsMap.keySet().iterator(); it.hasNext(); ){
                String cert = it.next();
                // Pruning here happens on every read, and the pruned map is not written back;
                // setCertSilentAccessApps persists it on its next call.
                if(!CertificateInventory.checkCert(context, cert)) {
                    it.remove();
                }
            }
        }catch (JSONException e) {
            Logger.e("Failed to retrieve the JSON and convert to HashMap", e.getMessage());
            // Reached only when the stored string is not a JSON array; errors inside elements are
            // caught in jSONToHashMap, which keeps the entries read before the failing element.
            certSilentAppsMap.clear();
        }
        return certSilentAppsMap;
    }

    /**
     * A null map gives "[]". A JSONException anywhere resets the result to an empty array, so a
     * partial list is never returned.
     */
    private static JSONArray hashMapToJSONArray(Map<String, Set<String>> iMap){
        JSONArray jsonArray = new JSONArray();
        if(iMap != null){
            try{
                Iterator<String> iterator = iMap.keySet().iterator();
                while(iterator.hasNext()) {
                    JSONObject jsonObject = new JSONObject();
                    String Key = iterator.next();
                    Set<String> packageIds = iMap.get(Key);
                    jsonObject.put("key", Key);
                    JSONArray appIdArray = new JSONArray();
                    for( String appId: packageIds){
                        appIdArray.put(appId);
                    }
                    jsonObject.put("packageIds", appIdArray);
                    jsonArray.put(jsonObject);
                }
            }catch(JSONException ex){
                Logger.e("Failed to convert the Hashmap to Json : ",ex.getMessage());
                jsonArray = new JSONArray();
            }
        }
        return jsonArray;
    }

    /**
     * Entries are added in array order, so a repeated "key" keeps the last set. Each package id is
     * converted with toString, so numeric ids come back as strings. A failure stops parsing, and
     * the entries read so far are returned.
     */
    private static Map jSONToHashMap(JSONArray iJsonArray) {
        Map<String, Set<String>> packageIdsByCertAlias = new HashMap<>();
        if (iJsonArray != null) {
            try {
                for (int i = 0; i < iJsonArray.length(); i++) {
                    JSONObject jsonObject = iJsonArray.getJSONObject(i);
                    String KeyValueStr = jsonObject.getString("key");
                    JSONArray appIdArray = jsonObject.getJSONArray("packageIds");
                    Set<String> packageIdSet = new HashSet<>();
                    for (int j = 0; j < appIdArray.length(); ++j) {
                        String packageId = appIdArray.get(j).toString();
                        packageIdSet.add(packageId);
                    }
                    packageIdsByCertAlias.put(KeyValueStr, packageIdSet);
                }
            } catch (JSONException e) {
                Logger.e("Failed to convert the Json to Map : ",e.getMessage());
            }
        }
        return packageIdsByCertAlias;
    }

    public static void setDeviceAdminEnabled(Context context, boolean enabled){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_DEVICE_ADMIN_ENABLED, enabled);
        editor.apply();
    }

    public static boolean isDeviceAdminEnabled(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_DEVICE_ADMIN_ENABLED, false);
    }

    /**
     * Check if device is secured by pin / password / pattern
     * @param context
     * @return true if device has passcode
     */
    public static boolean isDeviceSecured(Context context){
        if (Util.ATLEAST_MARSHMALLOW){
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            if(km!= null){
                return km.isDeviceSecure();
            }

        }
        return false;
    }




    /**
     * Stocktake time lives in the app-update file, not workSettings, so clearMAMSettings leaves it
     * alone.
     */
    public static void setLastStocktakeTime(Context context, long stocktakeTime) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_UPDATE_INFO, Context.MODE_PRIVATE).edit();
        editor.putLong(KEY_LAST_STOCKTAKE_TIME, stocktakeTime);
        editor.apply();
    }

    /**
     * Sets the stored time back by exactly MIN_REFRESH_INTERVAL_STOCKTAKE. At 12:00 it stores the
     * milliseconds for 04:00 the same day.
     */
    public static void resetLastStockTakeTimeForAppUpdates(Context context){
        setLastStocktakeTime(context, System.currentTimeMillis() - MIN_REFRESH_INTERVAL_STOCKTAKE);
    }

    public static long getLastStockTakeTime(final Context context) {
        return context.getSharedPreferences(APP_UPDATE_INFO, Context.MODE_PRIVATE).getLong(WorkUtils.KEY_LAST_STOCKTAKE_TIME, 0);
    }

    /**
     * Both values are written through one editor and one apply(), so they are stored together.
     */
    public static void setAppUpdateInfo(Context context, long stocktakeTime, boolean appUpdatesAreAvailable){
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_UPDATE_INFO, Context.MODE_PRIVATE).edit();
        editor.putLong(KEY_LAST_STOCKTAKE_TIME, stocktakeTime);
        editor.putBoolean(KEY_APP_UPDATES_AVAILABLE, appUpdatesAreAvailable);
        editor.apply();
    }

    public static boolean getAppUpdatesAreAvailable(final Context context) {
        return context.getSharedPreferences(APP_UPDATE_INFO, Context.MODE_PRIVATE).getBoolean(KEY_APP_UPDATES_AVAILABLE, false);
    }

    public static void setFinishSignInActivity(Context context, boolean finishSignInActivity) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_FINISH_SIGN_IN_ACTIVITY, finishSignInActivity);
        editor.apply();
    }

    public static boolean shouldFinishSignInActivity(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_FINISH_SIGN_IN_ACTIVITY, false);
    }

    public static void setMultiModeEnrollmentProfileAvailable(Context context, boolean isMultiModeEnrollmentProfileAvailable) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_MULTI_MODE_ENROLLMENT_PROFILE_AVAILABLE, isMultiModeEnrollmentProfileAvailable);
        editor.apply();
    }

    public static boolean isMultiModeEnrollmentProfileAvaliable(Context context){
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_MULTI_MODE_ENROLLMENT_PROFILE_AVAILABLE, false);
    }

    /**
     * createDeviceProtectedStorageContext exists only from API 24 and this method does not check
     * the release, so callers must.
     */
    public static Context getContextForDirectBoot(Context context){
        return context.createDeviceProtectedStorageContext();
    }

    public static void setUpgradeFrom32Bit(Context context, boolean flag) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(UPGRADE_FROM_32_BIT, flag);
        editor.apply();
    }

    public static boolean isUpgradeFrom32Bit(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(UPGRADE_FROM_32_BIT, false);
    }

    /**
     * Read from "FileConn" with "" as the default.
     */
    public static String getInvitationData(Context context){
        return context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).getString("invitation", "");
    }

    public static boolean shouldShowAppsWhenPasswordIsNotCompliant(Context context) {
        return context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getBoolean(SHARED_PREF_AE_PASSCODE_SHOW_APPS, false);
    }

    public static void setShowAppsWhenPasswordIsNotCompliant(Context context, boolean flag) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(SHARED_PREF_AE_PASSCODE_SHOW_APPS, flag);
        editor.apply();
    }

    /**
     * The flag is read twice, once for the log line and once for the result; a missing key or null
     * direct-boot preferences reads as false through Utils.getBoolean.
     */
    public static boolean isInitializationAfterDirectBootRequired(){
        SharedPreferences spDirectBoot = Utils.getDirectbootSharedPref();
        logger.d("NEEDREINIT" + Utils.getBoolean(spDirectBoot, NEED_REINIT, false, true));
        return Utils.getBoolean(spDirectBoot, NEED_REINIT, false, true);
    }

    /**
     * True only when the key exists at all, so it separates "never marked" from "marked and then
     * cleared", which the previous method cannot.
     */
    public static boolean isReinitSPExists(){
        SharedPreferences spDirectBoot = Utils.getDirectbootSharedPref();
        boolean isReinitSPExists = false;
        if (spDirectBoot != null){
             isReinitSPExists = spDirectBoot.contains(NEED_REINIT);
        }
        return isReinitSPExists;

    }

    /**
     * When user entropy is off, cookiePersistenceInit(true) runs on a new thread that is not
     * joined, so this method returns before that work ends. In every case the signed-in flag is
     * then set to false.
     */
    private static void setAppSignedIn(Context context){
        if (!GenericSecretVault.getUserEntropyEnabled(context)){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    logger.d("wiping secret vault");
                    AuthManagerSingleton.cookiePersistenceInit(true);
                    logger.d("secret vault wipe complete");
                }
            }).start();
        }
        logger.d("setting secure hub as signed out");
        WorkUtils.setSecureHubSignedIn(context, false);
    }

    /**
     * Rebuilds what a locked start could not set up: it clears NEED_REINIT, resets and reopens the
     * database helper, restarts logging and crash reporting, initialises auth, registers the job
     * creator, restores the active store when FTU is done, clears the signed-in flag, sends a
     * restart event, and starts the kernel and device-owner services.
     */
    public static void initializeAfterDirectBoot(Context context){
        logger.d("initializeAfterDirectBoot called");
        // The flag is cleared before any other step, so if a later step throws,
        // isInitializationAfterDirectBootRequired already reports false and the sequence does not
        // run again by itself.
        Utils.putBoolean(Utils.getDirectbootSharedPref(), NEED_REINIT, false, true);
        // Resetting the database instance to have a new instance initialized on access
        AndroidDatabaseHelper.forcenullHelper();
        AndroidDatabaseHelper.getHelper(context).close();

        Logger.initialize(Monitor.getAppContext());

        // Crash reporting is switched on or off by the customer check in com.pelvaro.work.Utils, a
        // different class from the imported crypto Utils.
        CrashReportingHelper.setCrashReportingEnabled(Monitor.getAppContext(), com.pelvaro.work.Utils.isCustomerNonFedRamp(Monitor.getAppContext()));

        AuthManagerSingleton.init();

        try {
            // A failure to register the job creator is logged and swallowed, so the remaining
            // steps still run.
            JobManager.create(Monitor.getAppContext()).addJobCreator(new WHJobCreator());
            logger.d("Background job creator added.");
        } catch (Exception ex) {
            logger.e("Exception while adding background job creator.", ex);
        }

        if (isFtuComplete(Monitor.getAppContext())) {
            logger.i("FTU already completed");
            //Initialize auth manager singleton class for persisting the cookie.
            AuthManagerSingleton.getActiveStoreId();
            logger.d("initialize AuthManagerSingleton class for persisting cookie");
        }

        setAppSignedIn(context);

        AnalyticsHelper.sendCustomEvent("DeviceEvents", "DeviceRestart");

        logger.d("Trying to start kernel service");
        // The kernel service is started only when MDMUtils allows restarts; the device-owner
        // service on the last line is started either way.
        if (MDMUtils.isKernelServiceRestartEnabled(context)) {
            logger.d("Starting kernel service here");
            KernelServiceHelper.startForTask(context, "kernel_service_job_up");
        } else {
            logger.d("Kernel Service restart is disabled");
        }
        EMMUtil.startDeviceOwnerService(context);
    }

    /**
     * Written only to the direct-boot preferences, the one store readable while the device is
     * locked.
     */
    public static void markInDirectBootMode(){
        Utils.putBoolean(Utils.getDirectbootSharedPref(), NEED_REINIT, true, true);
    }

    public static enum MobileAppAggregationType {DISABLED, ENABLED;
        /**
         * Case-sensitive: "ON" and "1" give ENABLED; "OFF", null, "0" and any other text give
         * DISABLED through the default.
         */
        public static MobileAppAggregationType fromString(String text) {
            MobileAppAggregationType type = MobileAppAggregationType.DISABLED;//default value.

            if(text==null){
                return type;
            }

            switch (text) {
                case "ON":
                    type = ENABLED;
                    break;
                case "OFF":
                    type = DISABLED;
                    break;
                case "1":
                    type = ENABLED;
                    break;
            }
            return type;
        }
    }
    public static void setMobileWorkspaceExperienceV1(Context context, String enableMobileWorkspaceV1){
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putString(SHARED_PREF_MOBILE_WORKSPACE_EXPERIENCE_V1, enableMobileWorkspaceV1);
        editor.apply();
    }

    /**
     * Uses the aggregation parser, so this flag takes the same "ON" or "1" values and returns
     * false when unset.
     */
    public static boolean isMobileWorkspaceExperienceV1Enabled(Context context){
        String value = context.getSharedPreferences(SHARED_PREF_SETTINGS, Context.MODE_PRIVATE).getString(SHARED_PREF_MOBILE_WORKSPACE_EXPERIENCE_V1, null);
        MobileAppAggregationType type = WorkUtils.MobileAppAggregationType.fromString(value);
        return (type == MobileAppAggregationType.ENABLED);
    }

    public static void printInstrumentationPerfData(String instrumentationPoint){
    }
}
