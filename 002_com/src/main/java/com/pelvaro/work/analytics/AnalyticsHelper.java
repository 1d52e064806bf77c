/*
 * Gathers device, enrollment, account and policy details into maps keyed by custom-dimension index
 * and passes them, along with screen views and category/action/label events, to
 * GoogleAnalyticsHelper. initialize is the gate: when analytics is enabled and
 * Utils.isCustomerNonFedRamp holds, it stores the ENABLE_WORXHOME_GA flag, creates a client id
 * once from the feature agent's device id hash, builds the app tracker and sends a one-time launch
 * event; otherwise it stores the flag as false and stops analytics. State lives in two preference
 * files: CLIENT_ID_PREFS holds the client id, and ANALYTICS_PREFS holds the enable flag and one
 * marker per event sent by sendCustomEventOnlyOnce. The event and screen senders check their
 * arguments and return false without sending when a check fails.
 */
package com.pelvaro.work.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.auth.GatewayInfo;
import com.pelvaro.work.EMM.DefaultProvider;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.Utils;
import com.pelvaro.work.analytics.google.GoogleAnalyticsHelper;
import com.pelvaro.work.authcontroller.AuthManagerSingleton;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.deliveryservices.accountservice.parser.AccountInfo;
import com.pelvaro.work.featureflag.LaunchDarklyFeatureAgent;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.offlinepassword.PasswordRules;
import com.pelvaro.work.shareddevice.SharedDevice;
import com.tellelin.monitor.Monitor;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members, so callers use it without an instance and all shared state sits in
 * SharedPreferences rather than in fields.
 */
public class AnalyticsHelper {
    /**
     * Key of the client id inside the CLIENT_ID_PREFS file; setClientId writes it and getClientId
     * reads it, so both must use this same key.
     */
    private static final String KEY_CLIENT_ID = "CLIENT_ID";
    /**
     * Name of the preferences file that holds only the client id, kept apart from the
     * ANALYTICS_PREFS file used for flags and once-only markers.
     */
    public static final String CLIENT_ID_PREFS = "CLIENT_ID_PREFS";
    private static final Logger m_logger = Logger.getLogger(AnalyticsHelper.class.getSimpleName());

    // GA event category
    public static final String CATEGORY_DEVICE = "DeviceEvents";
    public static final String CATEGORY_AUTHENTICATION = "Authentication";
    public static final String CATEGORY_WORKSPACE = "Workspace";
    public static final String CATEGORY_APP_LAUNCH = "app_launch";
    public static final String CATEGORY_XML_POLICY = "XMLPolicy";
    public static final String CATEGORY_SECURITY_POLICY = "SecurityPolicy";
    public static final String CATEGORY_AFW = "AndroidEnterprise";
    public static final String CATEGORY_ENROLL = "Enrollment";
    public static final String CATEGORY_APP_INSTALL = "appInstall";
    public static final String CATEGORY_DIAGNOSTICS = "Diagnostics";
    public static final String CATEGORY_GCM = "GCM";
    public static final String CATEGORY_FCM = "FCM";

    // GA event action
    public static final String ACTION_DEVICE_REBOOT = "DeviceRestart";
    public static final String ACTION_USER_INFO = "UserInfo";
    public static final String ACTION_IDP_ENROLLED = "EnrolledThroughIDP";
    public static final String ACTION_AUTHENTICATION_ONLINE_AUTH_SUCCEED = "OnlineAuthSuccess";
    public static final String ACTION_AUTHENTICATION_ONLINE_AUTH_START = "StartOnlineAuth";
    public static final String ACTION_AUTHENTICATION_OFFLINE_AUTH_SUCCEED = "OfflineAuthSuccess";
    public static final String ACTION_AUTHENTICATION_OFFLINE_AUTH_START = "StartOfflineAuth";
    public static final String ACTION_AUTHENTICATION_PIN_MAX_REACHED = "PinMaxRetryReached";
    public static final String ACTION_AUTHENTICATION_SHARED_DEVICE_CHECKOUT = "SDCheckedOut";
    public static final String ACTION_AUTHENTICATION_SHARED_DEVICE_CHECKIN = "SDCheckedIn";
    public static final String ACTION_AUTHENTICATION_TOUCH_ID_SUCCESS = "TouchIDSuccess";
    public static final String ACTION_AUTHENTICATION_TOUCH_ID_START = "TouchIDStart";
    public static final String ACTION_AUTHENTICATION_TOUCH_ID_FAIL = "TouchIDFailed";
    public static final String ACTION_AUTHENTICATION_TOUCH_ID_MAX_ATTEMPTS_REACHED = "TouchIDMaxAttemptsReached";
    public static final String ACTION_AUTHENTICATION_TOUCH_ID_DISMISSED = "TouchIDDismissed";
    public static final String ACTION_AUTHENTICATION_DISPLAY_MODE = "AuthScreenDisplay";
    public static final String ACTION_AUTHENTICATION_ENTROY_SETUP_UNIQUE_KEY_CACHE_ENABLED = "PasswordCacheEnabled";
    public static final String ACTION_AUTHENTICATION_ENTROY_SETUP_UNIQUE_KEY_CACHE_DISABLED = "PasswordCacheDisabled";
    public static final String ACTION_AUTHENTICATION_ENTROY_SETUP_PIN_ENABLED = "PinEnabled";
    public static final String ACTION_AUTHENTICATION_ENTROY_SETUP_PIN_DISABLED = "PinDisabled";
    public static final String ACTION_AUTHENTICATION_ENTROY_SETUP_UE_ENABLED = "UEEnabled";
    public static final String ACTION_AUTHENTICATION_ENTROY_SETUP_UE_DISABLED = "UEDisabled";
    public static final String ACTION_AUTHENTICATION_FORGOT_PIN = "ForgotPin";
    public static final String ACTION_AUTHENTICATION_AUTHFAILED_EXCEPTION = "AuthFailedException";
    public static final String ACTION_AUTHENTICATION_SHTP_PROXY = "ShtpProxy";
    public static final String ACTION_AUTHENTICATION_SHTP_SAML_REDIRECT = "ShtpSamlReDirect";
    public static final String ACTION_AUTHENTICATION_SHTP_NO_SSL = "ShtpNoSsl";
    public static final String ACTION_IDP_AUTHENTICATION = "IDPAuthentication";
    public static final String ACTION_ENROLL_SHARED_DEVICE = "EnrolledSharedDevice";
    public static final String ACTION_DELETE_ACCOUNT = "DeleteAccount";
    public static final String ACTION_WORKSPACE_MODE_DISABLED_FOR_USER = "WorkspaceModeDisabledForUser";
    public static final String ACTION_WORKSPACE_DIALOG_DISPLAYED = "WorkspaceDialogDisplayed";
    public static final String ACTION_XML_POLICY_UNIQUE_KEY = "PasswordPolicy";
    public static final String ACTION_XML_POLICY_AFW_LAUNCHER_CONFIGURATION = "AfwLauncherConfiguration";
    public static final String ACTION_XML_POLICY_AFW_KIOSK = "AfwKiosk";
    public static final String ACTION_XML_POLICY_AFW_PASSCODE = "AfwPasscode";
    public static final String ACTION_XML_POLICY_AFW_RESTRICTIONS = "AfwRestrictions";
    public static final String ACTION_XML_POLICY_AFW_OS_UPDATE = "AfwOsUpdate";
    public static final String ACTION_XML_POLICY_AFW_PASSCODE_FOR_PARENT_PROFILE = "AfwPasscodeForProfile";
    public static final String ACTION_XML_POLICY_CUSTOM_XML_ZEBRA = "CustomXmlZebra";
    public static final String ACTION_XML_POLICY_CREDENTIAL_XML_ZEBRA = "CredentialZebra";
    public static final String ACTION_SECURITY_POLICY_DEVICE_CHECKIN = "DeviceCheckin";
    public static final String ACTION_SECURITY_POLICY_DEVICE_LOCK = "DeviceLock";
    public static final String ACTION_SECURITY_POLICY_DEVICE_WIPE = "DeviceWipe";
    public static final String ACTION_SECURITY_POLICY_FULL_WIPE = "FullWipe";
    public static final String ACTION_SECURITY_POLICY_SELECTIVE_WIPE_START = "StartSelectiveWipe";
    public static final String ACTION_SECURITY_POLICY_SELECTIVE_WIPE_SUCCEEDED = "SelectiveWipeSucceed";
    public static final String ACTION_SECURITY_POLICY_SELECTIVE_WIPE_FAILED = "SelectiveWipeFailed";
    public static final String ACTION_SECURITY_POLICY_SELECTIVE_WIPE_FROM_SERVER = "SelectiveWipeFromServer";
    public static final String ACTION_SECURITY_POLICY_SELF_DESTRUCT = "SelfDestruct";
    public static final String ACTION_SECURITY_POLICY_GEOFENCE_BREACH = "GeofenceBreach";
    public static final String ACTION_SECURITY_POLICY_SHTP_ONRESUME_ERROR = "SHTPResumeError";
    public static final String ACTION_POLICY_GEOFENCE = "GeofencePolicy";
    public static final String ACTION_GEOFENCE_FUSED_LOCATION = "FusedLocation";
    public static final String ACTION_INVITATION = "InvitationUrl";
    public static final String ACTION_ZERO_TOUCH = "ZeroTouch";
    public static final String ACTION_ENTER_URL = "EnterUrl";
    public static final String ACTION_ANDROID_FOR_WORK = "EnrolledInAFW";
    public static final String ACTION_ANDROID_FOR_WORK_EMM = "EnrolledInAFWEMM";
    public static final String ACTION_INSTALL_APP = "InstallApp";
    public static final String ACTION_DEVICE_ADMIN_ENABLED = "DeviceAdminEnabled";
    public static final String ACTION_DEVICE_ADMIN_DISABLED = "DeviceAdminDisabled";
    public static final String ACTION_REQUEST_SIGN_IN = "RequestSignIn";
    public static final String ACTION_REENROLL = "Re-enroll";
    public static final String ACTION_IDP_UNIQUE_ID_EXCHANGE = "IDPTokenExchange";
    public static final String ACTION_IDP_WEBVIEW = "IDPWebview";
    public static final String ACTION_ADS_CERT_PINNING = "CertPinning";
    public static final String ACTION_ADS_CERT_PINNING_FLAG = "CertPinningFlag";
    public static final String ACTION_ADS_REENROLL_BUTTON = "Re-enrollButton";
    public static final String ACTION_KME_LEGACY = "KME_Legacy";
    public static final String ACTION_COSU_LOCK_TASK = "LockTask";
    public static final String ACTION_COSU_KIOSK = "KioskMode";
    public static final String ACTION_GA_ENABLED = "SecureHubLaunchedWithGA";
    public static final String ACTION_IDP_SSOENABLED = "IDP_SSO_Enabled";
    public static final String ACTION_ATHENA_FEDERATED_AUTH = "AthenaFederatedAuth";
    public static final String ACTION_ENROLLMENT_CERTIFICATE = "Enrollment Certification";
    public static final String ACTION_KNOX_CONTAINER_UNLOCK = "KnoxContainerUnLock";
    public static final String ACTION_KNOX_CONTAINER_LOCK = "KnoxContainerLock";
    public static final String ACTION_LOCK = "LockProfile";
    public static final String ACTION_PROFILE_OWNER_PARENT_LOCK = "ProfileOwnerLockDevice";
    public static final String ACTION_DEVICE_OWNER_LOCK_UNIQUE_KEY_RESET = "DeviceOwnerLockPasswordReset";
    public static final String ACTION_KNOX_CONTAINER_UNIQUE_KEY_RESET = "KnoxContainerPasswordReset";
    public static final String ACTION_SECURITY_POLICY_RESET_UNIQUE_KEY_WITH_UNIQUE_ID = "ResetPasswordWithToken";
    public static final String ACTION_KNOX_CONTAINER_CREATION = "KnoxContainerCreated";
    public static final String ACTION_KNOX_CONTAINER_CREATION_FAILED = "KnoxContainerFailed";
    public static final String ACTION_SAFETYNET_ATTEST_GET_NONCE = "SafetynetAttestGetNonce";
    public static final String ACTION_SAFETYNET_ATTEST_GOOGLE_ATTEST_CALL = "SafetynetAttestGoogleAttestCall";
    public static final String ACTION_SAFETYNET_ATTEST_POST_ATTEST_RESULT = "SafetynetAttestPostAttestResult";
    public static final String ACTION_FCM = "fcm";
    public static final String ACTION_FCM_DEREGISTER = "deRegister";
    public static final String ACTION_FCM_REGISTER = "register";
    public static final String ACTION_FCM_WAKEUP = "wakeup";
    public static final String ACTION_GCM = "gcm";
    /**
     * The GCM action strings equal the FCM ones, so events from the two are told apart by
     * CATEGORY_GCM versus CATEGORY_FCM, not by action.
     */
    public static final String ACTION_GCM_DEREGISTER = "deRegister";
    public static final String ACTION_GCM_REGISTER = "register";
    public static final String ACTION_GCM_WAKEUP = "wakeup";
    public static final String ACTION_KNOX_KPE_KEY = "KpeLicenseKeyDeploy";
    public static final String ACTION_WEBAPPLAUNCH = "webapplaunch";
    public static final String ACTION_MDXAPPLAUNCH = "mdxapplaunch";
    public static final String ACTION_HDXAPPLAUNCH = "hdxapplaunch";
    public static final String ACTION_KNOX_DEX = "EnableDex";
    public static final String ACTION_KNOX_DEX_APP = "DexApps";
    public static final String ACTION_KNOX_DEX_ETHERNET = "DexEthernet";
    public static final String ACTION_KNOX_DEX_SCREENTIMEOUT = "DexScreenTimeout";
    public static final String ACTION_ONCEHDXAPPLAUNCH = "HdxAppLaunchedOnceFromThisDevice";
    public static final String ACTION_FCM_ERROR = "fcmError";
    public static final String ACTION_FCM_MESSAGERECEIVED = "fcmmessagereceived";
    public static final String ACTION_GCM_ERROR = "gcmError";
    public static final String ACTION_INSTALL = "install";
    public static final String ACTION_UPGRADE = "upgrade";
    public static final String ACTION_UNINSTALL = "uninstall";
    public static final String ACTION_MDM_CHOICE = "MDMChoice";

    // EMM and Google account events
    public static final String EMM_ACCOUNT_ADDED = "EMMAccountAdded";
    public static final String EMM_ACCOUNT_ENVIRONMENT_CHECK = "EMMAccountPreCheck";
    public static final String EMM_ACCOUNT_GENERATE_AUTH_UNIQUE_ID = "EMMGenerateToken";
    public static final String GOOGLE_ACCOUNT_ADDED = "GoogleAccountAdded";

    // Label for Enrollment Certificate
    public static final String LABEL_ENROLLMENT_CERT_NEW = "New";
    public static final String LABEL_ENROLLMENT_CERT_RENEW_SUCCESS = "Renew success";
    public static final String LABEL_ENROLLMENT_CERT_RENEW_FAIL = "Renew fail";

    // Labels for the Android for Work enrollment modes
    public static final String LABEL_AFW_DEVICEOWNER_ENROLLED = "DeviceOwner";
    public static final String LABEL_AFW_PROFILEOWNER_ENROLLED = "ProfileOwner";
    public static final String LABEL_AFW_COSU_ENROLLED = "Cosu";

    // Label for Application types
    public static final String LABEL_WEBAPP = "webapp";
    public static final String LABEL_MDXAPP = "mdxapp";
    public static final String LABEL_HDXAPP = "hdxapp";
    public static final String SCREEN_NAME_MYAPP = "MyApps";
    public static final String SCREEN_NAME_WORXSTORE = "WorxStore";

    // Analytics for App Downloading starts
    public static final long XME_DOWNLOAD = 1L;
    public static final long MAM_DOWNLOAD = 2L;
    public static final long VALUE_TRUE = 0L;
    public static final long VALUE_FALSE = 3L;
    public static final String LABEL_WEBSHORTCUT = "webShortcut";
    public static final String LABEL_XME = "XME";
    public static final String LABEL_MDM_ONLY = "MDM";
    public static final String LABEL_WORXHOME_UPGRADED = "whUpgraded";
    public static final String LABEL_APP_UPGRADED = "appUpgraded";
    public static final String LABEL_MDXAPPDOWNLOADING = "mdxAppDownloading";
    public static final String LABEL_MDXAPPINSTALLING = "mdxAppInstalling";
    public static final String LABEL_MDXAPPUPGRADING = "mdxAppUpgrading";
    public static final String LABEL_KNOXAPPINSTALLING = "knoxAppInstalling";
    public static final String LABEL_APPINSTALLCOMPLETE = "appInstallSuccess";
    public static final String LABEL_APPINSTALLFAILED = "appInstallFailed";
    public static final String LABEL_APPINSTALL_CANCELLED = "appInstallCancelled";
    public static final String LABEL_WORXHOME = "SecureHub";
    public static final String LABEL_DISPLAY_USER = "Username";
    public static final String LABEL_DISPLAY_PASSCODE = "AlphaNumPin";
    public static final String LABEL_DISPLAY_NUM_PIN = "NumericPin";
    public static final String LABEL_DISPLAY_UNIQUE_KEY = "Password";
    public static final String LABEL_DISPLAY_UNIQUE_ID = "Token";
    public static final String LABEL_ENABLED = "Enabled";
    public static final String LABEL_DISABLED = "Disabled";
    public static final String LABEL_YES = "YES";
    public static final String LABEL_NO = "NO";
    public static final String LABEL_MOCK_LOCATION = "MockLocation";
    public static final String LABEL_COUNTER_ERROR = "CounterError";
    public static final String LABEL_POLICY_GEOFENCE_NULL = "Null";
    public static final String LABEL_DEVICE_ADMIN_ONRECEIVE = "onReceive";
    public static final String LABEL_DEVICE_ADMIN_CANCELLED = "Cancelled";
    public static final String LABEL_GA_ENABLED = "SecureHubLaunchedWithGA";
    public static final String LABEL_KNOX_ALREADY_LOCKED = "AlreadyLocked";
    public static final String LABEL_KNOX_ALREADY_UNLOCKED = "AlreadyUnlocked";
    public static final String LABEL_KNOX_CONTAINER_VERSION = "Version_";
    public static final String LABEL_INIT_CUSTOM_CA = "InitCustomCA";
    public static final String LABEL_AAD_DEVICE_REGISTRATION = "AAD_DeviceRegistration";
    public static final String LABEL_ADS_CERT_PINNING_MISMATCH = "PinnedCertificateMismatch";

    // Labels for Contextual information
    public static final String LABEL_EMAIL_ADDRESS = "Email";
    public static final String LABEL_SERVER_ADDRESS = "Server";
    public static final String LABEL_FROM = "From ";
    public static final String LABEL_CERT_PINNING_V1_API_USED = "CertificatePinningV1APIUsed";
    public static final String LABEL_SUCCESS = "success";
    public static final String LABEL_CANCELLED = "Cancel";
    public static final String LABEL_FAILED = "failed";
    public static final String LABEL_ONCEHDXAPPLAUNCH = "HdxAppLaunchedOnceFromThisDevice";
    public static final String LABEL_MAX_ADS_UNREACHABLE_ATTEMPTS = "MaxADSReachableAttempts";
    /**
     * The Knox install and uninstall labels share strings, so the action decides which operation
     * an event reports.
     */
    public static final String LABEL_APP_UNINSTALL_SUCCESS_KNOX = "knoxSuccess";
    public static final String LABEL_APP_UNINSTALL_FAILED_KNOX = "knoxFailed";
    public static final String LABEL_APP_INSTALL_SUCCESS_KNOX = "knoxSuccess";
    public static final String LABEL_APP_INSTALL_FAILED_KNOX = "knoxFailed";
    public static final String LABEL_APP_INSTALL_SUCCESS_ZEBRA = "zebraSuccess";
    public static final String LABEL_APP_INSTALL_FAILED_ZEBRA = "zebraFailed";

    public static final String PERSONAL_DPC_HIDDEN = "PersonalDpcHidden";
    public static final String HIDING_APPS_DUE_TO_OUT_OF_COMPLIANCE = "HidingAfwAppsForOutOfCompliance";

    /**
     * Builds one map of custom dimensions from the current device state and hands it to
     * GoogleAnalyticsHelper with afwMode; it returns true in every case, so the result carries no
     * outcome.
     */
    public static boolean sendDimension(Context context, String afwMode) {
        m_logger.i("Sending dimensions");
        Map<Integer, String> dimension = new HashMap<>();
        // Keys 1 to 4 are filled from AnalyticsUtil lookups. Any of them may put a null value,
        // which is forwarded as is.
        dimension.put(3, AnalyticsUtil.getXMSmode(context));
        dimension.put(4, AnalyticsUtil.getServerVersion(context));
        dimension.put(2, AnalyticsUtil.getUPNDomain(context));
        dimension.put(1, AnalyticsUtil.getEmailDomain(context));

        // Only STATUS_NOT_SHARED counts as not shared; any other status returned by SharedDevice
        // is reported under key 6 as "SharedDevice".
        if (SharedDevice.getStatus(context) == SharedDevice.STATUS_NOT_SHARED) {
            dimension.put(6, "Not SharedDevice");
        } else {
            dimension.put(6, "SharedDevice");
        }

        // Key 27 holds the enrollment mode. It is set here only for a profile owner or a device
        // owner. If AW is enabled but neither holds, key 27 stays unset unless the provider check
        // below fills it.
        if (EMMUtil.isAWEnabled(context)) {
            dimension.put(7, "AndroidForWork");
            if (EMMUtil.isProfileOwner(context)) {
                // A profile owner that has at least one bind-device-admin target user is reported
                // as COPE. With none it is a plain ProfileOwner.
                if (EMMUtil.getBindDeviceAdminTargetUsers(context).size() > 0) {
                    dimension.put(27, AnalyticsUtil.AndroidEnrollmentMode.COPE.toString());
                } else {
                    dimension.put(27, AnalyticsUtil.AndroidEnrollmentMode.ProfileOwner.toString());
                }
            } else if (EMMUtil.isDeviceOwner(context)) {
                // A device owner in COSU mode is reported as COSU, and any other device owner as
                // DeviceOwner.
                if (EMMUtil.isCosuMode(context)) {
                    dimension.put(27, AnalyticsUtil.AndroidEnrollmentMode.COSU.toString());
                } else {
                    dimension.put(27, AnalyticsUtil.AndroidEnrollmentMode.DeviceOwner.toString());
                }
            }
        } else {
            dimension.put(7, "Not AndroidForWork");
        }

        // Runs after the AW branch, so when the EMM provider is a DefaultProvider, HashMap.put
        // replaces any mode set above with DeviceAdmin. Example: a device owner whose provider is
        // DefaultProvider ends with key 27 = DeviceAdmin.
        if (EMMProviderFactory.getEMMType(context) instanceof DefaultProvider) {
            dimension.put(27, AnalyticsUtil.AndroidEnrollmentMode.DeviceAdmin.toString());
        }

        // Key 5 is left out rather than sent as null when there is no auth type. getAuthtype is
        // called twice, once for the check and once for the value.
        if (AnalyticsUtil.getAuthtype(context) != null) {
            dimension.put(5, AnalyticsUtil.getAuthtype(context));
        }
        // afwMode is not read here; it is only passed through to
        // GoogleAnalyticsHelper.sendDimensions.
        GoogleAnalyticsHelper.sendDimensions(afwMode, dimension);
        return true;
    }

    /**
     * Sends the policy settings held in accountInfo as custom dimensions 11 to 24, 26 and 28.
     * accountInfo is dereferenced at once, so it must not be null. It returns true even when the
     * gateway lookup fails.
     */
    public static boolean sendClientPropertiesCustomDimension(String afwMode, final AccountInfo accountInfo) {
        m_logger.d("Sending client property dimensions");
        Map<Integer, String> customDimensionMap = new HashMap<>();
        // EnumMap.get returns null for a rule the account does not define, so keys 15 to 19 may
        // carry null values into the map.
        EnumMap<PasswordRules.Rules, String> passwordRules = accountInfo.getPasswordRules();

        customDimensionMap.put(11, Integer.toString(accountInfo.getContainerSelfDestructPeriod()));
        // The PIN, password-save and user-entropy settings depend on the shared-device status,
        // read from the application context for each of the three calls.
        customDimensionMap.put(12, String.valueOf(accountInfo.isPinRequired(SharedDevice.getStatus(Monitor.getAppContext()))));
        customDimensionMap.put(13, String.valueOf(accountInfo.isPasswordSaveAllowed(SharedDevice.getStatus(Monitor.getAppContext()))));
        customDimensionMap.put(14, String.valueOf(accountInfo.isUserEntropyEnabled(SharedDevice.getStatus(Monitor.getAppContext()))));
        customDimensionMap.put(15, passwordRules.get(PasswordRules.Rules.PASSCODE_TYPE));
        customDimensionMap.put(16, passwordRules.get(PasswordRules.Rules.PASSCODE_STRENGTH));
        customDimensionMap.put(17, passwordRules.get(PasswordRules.Rules.PASSCODE_MIN_LENGTH));
        customDimensionMap.put(18, passwordRules.get(PasswordRules.Rules.PASSCODE_EXPIRY));
        customDimensionMap.put(19, passwordRules.get(PasswordRules.Rules.PASSCODE_HISTORY));
        customDimensionMap.put(20, Integer.toString(accountInfo.getMaxLogonAttempts()));
        customDimensionMap.put(21, Integer.toString(accountInfo.getOfflinePasswordTimer()));
        // Key 23 is true only when the customer is non-FedRamp and crash reporting is enabled.
        // Because of short-circuit evaluation, isCrashReportingEnabled is not called for other
        // customers.
        customDimensionMap.put(23, String.valueOf(Utils.isCustomerNonFedRamp(Monitor.getAppContext()) && accountInfo.isCrashReportingEnabled()));
        customDimensionMap.put(24, String.valueOf(accountInfo.iSFipsModeEnabled()));
        // The map is unordered, so key 22 being put after 23 and 24 has no effect on what is sent.
        customDimensionMap.put(22, String.valueOf(accountInfo.isTouchIdEnabled()));
        // Key 26 uses the literal strings "Enabled"/"Disabled", the same text as LABEL_ENABLED and
        // LABEL_DISABLED.
        customDimensionMap.put(26, WorkUtils.isWorkspaceEnabled(Monitor.getAppContext()) ? "Enabled" : "Disabled");
        try{
            // Looks up the gateway auth data of the active store. The try block catches any
            // exception in this chain, including a null result along the way. The failure is only
            // logged, key 28 is left out, and the other dimensions are still sent.
            GatewayInfo gatewayInfo = AuthManagerSingleton.get().getGatewayAuthDataForStore(AuthManagerSingleton.getActiveStoreId(), false,false).getGatewayInfo();
            if(gatewayInfo != null){
                GatewayInfo.GatewayType gatewayType = gatewayInfo.getGatewayType();
                // Key 28 records the gateway type only when gateway info exists. Without it the
                // dimension is omitted.
                customDimensionMap.put(28, gatewayType.toString());
            }
        } catch (Exception e){
            m_logger.e("Exception thrown while retrieving auth data", e);
        }
        GoogleAnalyticsHelper.sendDimensions(afwMode, customDimensionMap);
        return true;
    }

    /**
     * A null or empty screen name is rejected with false and nothing is sent. Otherwise the view
     * is forwarded and true is returned.
     */
    public static boolean sendScreenView(final String screenName) {
        if (TextUtils.isEmpty(screenName)) {
            return false;
        } else {
            GoogleAnalyticsHelper.sendScreenView(screenName);
            return true;
        }
    }

    /**
     * Category and action must be non-empty. The label must be non-null but may be empty, in which
     * case an empty label is forwarded to the three-argument send.
     */
    public static boolean sendCustomEvent(final String category, final String action, final String label) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action) || label == null) {
            m_logger.w("null params");
            return false;
        } else {
            m_logger.d("Sending Event : category = " + category + " , action == " + action + ", label ==" + label);
            GoogleAnalyticsHelper.sendCustomEvent(category, action, label);
        }
        return true;
    }

    /**
     * Label-less form. It has the same category and action checks as the labelled one and uses the
     * two-argument send in GoogleAnalyticsHelper.
     */
    public static boolean sendCustomEvent(final String category, final String action) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action)) {
            m_logger.w("null params");
            return false;
        } else {
            m_logger.d("Sending Event : category = " + category + " , action == " + action);
            GoogleAnalyticsHelper.sendCustomEvent(category, action);
        }
        return true;
    }

    /**
     * Passes an empty label. The four-argument version then uses the label-less send, and the
     * marker key becomes just category + action.
     */
    public static boolean sendCustomEventOnlyOnce(final Context context, final String category, final String action) {
        return sendCustomEventOnlyOnce(context, category, action, "");
    }

    /**
     * Sends an event at most once per preference store. A marker is kept in ANALYTICS_PREFS for
     * each category/action/label combination already sent. It returns true both when it sends and
     * when it skips because the marker exists. It returns false only in direct boot or when a
     * check fails.
     */
    public static boolean sendCustomEventOnlyOnce(final Context context, final String category, final String action,
                                                  final String label) {
        // Checked first, so in direct boot neither the preferences nor the tracker are touched and
        // the call reports false.
        if (WorkUtils.isDirectBoot(context)) {
            return false;
        }
        // Unlike the other senders, this one also requires analytics to be enabled. The "null
        // params" warning is logged in that case too, even though no argument is null.
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action) || label == null || !AnalyticsUtil.isAnalyticsEnabled(context)) {
            m_logger.w("null params");
            return false;
        } else {
            // The marker key is a plain concatenation with no separator. Example:
            // CATEGORY_APP_LAUNCH, ACTION_GA_ENABLED and LABEL_GA_ENABLED give
            // "app_launchSecureHubLaunchedWithGASecureHubLaunchedWithGA".
            String eventSpecificPrefKey = category + action + label;
            SharedPreferences sharedPreferences = context.getSharedPreferences("ANALYTICS_PREFS", Context.MODE_PRIVATE);
            // Only the presence of the key matters; the stored boolean is never read. Removing the
            // key, or clearing ANALYTICS_PREFS, lets the event be sent again.
            if (!sharedPreferences.contains(eventSpecificPrefKey)) {
                m_logger.d("Sending Event : category = " + category + " , action == " + action + ", label ==" + label);
                // An empty label chooses the label-less send rather than sending an empty label
                // string.
                if (!TextUtils.isEmpty(label))
                    GoogleAnalyticsHelper.sendCustomEvent(category, action, label);
                else
                    GoogleAnalyticsHelper.sendCustomEvent(category, action);
                // The marker is written after the send, and apply() stores it asynchronously. A
                // second call before the write lands could still see the key missing.
                sharedPreferences.edit().putBoolean(eventSpecificPrefKey, true).apply();
            }
        }
        return true;
    }

    /**
     * The label is not checked here and may be null or empty; it is passed to
     * GoogleAnalyticsHelper with the numeric value unchanged.
     */
    public static boolean sendCustomEvent(final String category, final String action, final String label, final long value) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action)) {
            m_logger.w("null params");
            return false;
        } else {
            m_logger.d("Sending Event : category = " + category + " , action == " + action + ", label ==" + label + ", value == " + value);
            GoogleAnalyticsHelper.sendCustomEvent(category, action, label, value);
        }
        return true;
    }

    /**
     * Stores the client id with commit(), which writes synchronously, so getClientId sees the new
     * id as soon as this returns. A null context logs a warning and stores nothing.
     */
    private static void setClientId(Context context, String id) {
        m_logger.i("Setting Client Id " + id);
        if (null != context) {
            context.getSharedPreferences(CLIENT_ID_PREFS, Context.MODE_PRIVATE).edit().putString(KEY_CLIENT_ID, id).commit();
        } else {
            m_logger.w("null context, unable to update analytics flag");
        }
    }

    /**
     * Returns null both for a null context and when no id has been stored yet; initialize treats
     * null as the signal to create one.
     */
    public static String getClientId(Context context) {
        if (context != null) {
            return context.getSharedPreferences(CLIENT_ID_PREFS, Context.MODE_PRIVATE).getString(KEY_CLIENT_ID, null);
        }
        return null;
    }

    /**
     * Must run before events are useful, because it decides whether analytics runs at all and
     * creates the tracker. enableWorxhomeGAKey is stored only when analytics is allowed; otherwise
     * the stored flag is forced to false.
     */
    public static void initialize(Context context, boolean enableWorxhomeGAKey) {
        m_logger.d("initialize() ");
        // Both conditions must hold: the analytics setting must be enabled and
        // Utils.isCustomerNonFedRamp must return true. If either fails, the else branch disables
        // tracking.
        if (AnalyticsUtil.isAnalyticsEnabled(context) && Utils.isCustomerNonFedRamp(context)) {
            context.getSharedPreferences("ANALYTICS_PREFS", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_WORXHOME_GA", enableWorxhomeGAKey).apply();
            m_logger.d("Analytics is enabled ");
            // The client id is created only when none is stored, so later calls keep the first id.
            // It comes from the feature agent's device id hash.
            if (null == getClientId(context)) {
                LaunchDarklyFeatureAgent featureAgent = new LaunchDarklyFeatureAgent(context);
                String id = featureAgent.getDeviceIdHash();
                m_logger.d6("analytics client id == " + id);
                setClientId(context, id);
            }
//-- initialize the google analytics tracker
            GoogleAnalyticsHelper googleAnalyticsHelper = new GoogleAnalyticsHelper();
            // The tracker returned here is not kept. The call is made for GoogleAnalyticsHelper to
            // set up the APP_TRACKER tracker before the launch event below is sent.
            googleAnalyticsHelper.getTracker(context, GoogleAnalyticsHelper.APP_TRACKER);
            // Goes through the once-only path, so the launch-with-analytics event is reported the
            // first time initialize runs with analytics on, and skipped on later launches while
            // its marker remains.
            sendCustomEventOnlyOnce(context, CATEGORY_APP_LAUNCH, ACTION_GA_ENABLED,
                    LABEL_GA_ENABLED);
        } else {
            // In this branch the enable flag is written as false whatever enableWorxhomeGAKey was,
            // and any running tracking is stopped.
            m_logger.d("Analytics is disabled.");
            //--- set worxhome Analytics enabled flag false ---//
            context.getSharedPreferences("ANALYTICS_PREFS", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_WORXHOME_GA", false).apply();
            stopAnalytics();
        }
    }

    /**
     * Delegates to GoogleAnalyticsHelper.stopAnalytics. It touches no stored preference, so the
     * client id and once-only markers survive a stop.
     */
    public static void stopAnalytics() {
        GoogleAnalyticsHelper.stopAnalytics();
    }
}
