/*
 * Builds one string-to-string map of named policy settings and answers typed questions about it.
 * Values are applied in layers. The built-in name/default pairs come first. Then, depending on the
 * constructor, come a Bundle of defaults, XML documents read through this object's own SAX
 * callbacks, and saved SharedPreferences. Each later layer overwrites earlier keys, and
 * policySource records the last layer applied. The SAX callbacks write straight into the shared
 * map, so a parsed document is merged into it rather than replacing it. Getters convert the stored
 * strings on demand, and the network-access helpers combine several keys into tunnel and VPN
 * decisions.
 */
package com.pelvaro.mdx.lib;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This one object is both the policy store and the SAX handler that fills it. The parse-state
 * fields further down belong to the handler role and keep their values between parses on the same
 * instance.
 */
public class PolicyParser extends DefaultHandler implements Serializable, Parcelable
{
    /**
     * These are value strings that policies may hold. isFeatureDisabled compares against
     * VALUE_DISABLED ignoring case, and VALUE_OFFLINE is the class default for EncryptionKeys.
     */
    public final static String VALUE_ENABLED = "Enabled";
    public final static String VALUE_DISABLED = "Disabled";
    public final static String VALUE_ONLINE = "Online";
    public final static String VALUE_OFFLINE = "Offline";
    public final static String VALUE_OFFLINE_ACCESS_ONLY = "OfflineAccessOnly";
    public final static String VALUE_OFFLINE_ACCESS_PERMITTED = "OfflineAccessPermitted";
    public final static String VALUE_ENTERPRISE_LOGON_REQUIRED = "EnterpriseLogonRequired";

    public final static String VALUE_SECURITY_GROUP = "SecurityGroup";
    public final static String VALUE_PRIVATE = "Private";
    public final static String VALUE_PLATFORM = "Platform";
    public final static String VALUE_XENMOBILE = "XenMobile";

    public final static int ENCRYPTION_VERSION1 = 1;
    public final static int ENCRYPTION_VERSION2 = 2;

    /**
     * These policy names are the map keys. HashMap lookups are case-sensitive, so an XML element
     * name must match one of these strings exactly to override its default.
     */
    public static final String POLICY_MAX_OFFLINE_PERIOD = "MaxOfflinePeriod";
    public static final String POLICY_WIFI_ONLY = "WifiOnly";
    public static final String POLICY_BLOCK_ROOTED_DEVICES = "BlockRootedDevices";
    public static final String POLICY_REAUTHENTICATION_PERIOD = "ReauthenticationPeriod";
    /**
     * This is kept as a string because every map value is a string; getInt turns it into 8.
     */
    public static final String VALUE_DEFAULT_REAUTHENTICATION_PERIOD = "8";
    public static final String POLICY_INTERNAL_WIFI_NETWORK = "InternalWifiNetworks";
    public static final String POLICY_ALLOWED_WIFI_NETWORK = "AllowedWifiNetworks";
    public static final String POLICY_PAC_FILE_URL = "PACFileURL";
    public static final String POLICY_DISABLE_REQUIRED_UPGRADE = "DisableRequiredUpgrade";
    public static final String POLICY_DISABLE_GALLERY = "DisableGallery";

    public static final String POLICY_UPGRADE_GRACE_PERIOD = "UpgradeGracePeriod";
    public static final String POLICY_AUTH_AGFQDN = "StepupAuthAddress";
    public static final String POLICY_AUTH_FAILURES_BEFORE_LOCK = "AuthFailuresBeforeLock";
    public static final String POLICY_WIPE_DATA_ON_APP_LOCK = "WipeDataOnAppLock";
    public static final String POLICY_ACTIVE_POLL_PERIOD = "ActivePollPeriod";
    public static final String POLICY_ADAL_AUTHORITY = "ADALAuthority";
    public static final String POLICY_ADAL_REDIRECT_URI = "ADALRedirectUri";
    public static final String POLICY_ADAL_SKIP_BROKER = "ADALSkipBroker";

    /**
     * The encryption policies hold strings like every other key. For example,
     * EncryptionVersionEnum defaults to "2", which getInt reads as 2.
     */
    public final static String POLICY_ENCRYPTION_KEYS = "EncryptionKeys";
    public final static String POLICY_FILE_ENCRYPTION_VERSION = "EncryptionVersionEnum";
    public final static String VALUE_FILE_ENCRYPTION_VERSION1 = "1";
    public final static String VALUE_FILE_ENCRYPTION_VERSION2 = "2";

    public final static String POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE = "PrivateFileEncryptionEnum";
    public final static String POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST = "PrivateFileEncryptionExcludeList";

    public final static String POLICY_FILE_ENCRYPTION_ACCESS_LIMITS = "PublicFileAccessLimitsList";

    public final static String POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC = "PublicFileEncryptionEnum";
    public final static String POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST = "PublicFileEncryptionExcludeList";

    /**
     * This is the comma-separated class default for PublicFileEncryptionExcludeList. getList with
     * "," as the delimiter splits it into ten entries.
     */
    public final static String VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT = "^Alarms/,^DCIM,^Download/,^Movies/,^Music/,^Notifications/,^Pictures/,^Playlists/,^Podcasts/,^Ringtones/";
    public final static String POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION = "PublicFileEncryptionMigrationEnum";
    public final static String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE = "Write";
    public final static String VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_ANY = "Any";

    public static final String POLICY_WORKMAIL_EXCHANGE_SERVER = "ExchangeServer";
    public static final String POLICY_WORKMAIL_MAIL_DOMAIN = "MailDomain";
    public static final String POLICY_WORXNOTES_SERVER = "WorxNotesAccount";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES = "BackgroundServices";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY = "BackgroundServicesGateway";
    public static final String POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION = "BackgroundServicesExpiration";
    public static final String POLICY_MVPN_NETWORK_ACCESS = "MvpnNetworkAccess";
    public static final String POLICY_MVPN_REDIRECT_WEB_TRAFFIC_WITH_SSO = "MvpnRedirectWebTrafficWithSSO";
    public static final String POLICY_MVPN_DISABLE_TCP_REDIRECT = "MvpnDisableTcpRedirect";
    public static final String POLICY_MVPN_SESSION_REQUIRED = "MvpnSessionRequired";
    public static final String POLICY_MVPN_RESOURCE = "MvpnResource";
    public static final String POLICY_MVPN_CLIENT_ID = "MvpnClientId";
    public static final String POLICY_MVPN_GATEWAY_ADDRESS = "MvpnGatewayAddress";
    public static final String POLICY_MVPN_EXCLUDE_DOMAINS = "MvpnExcludeDomains";

    public static final String POLICY_SECURITY_GROUP = "SecurityGroup";
    public static final String POLICY_CUT_AND_COPY = "CutAndCopy";
    public static final String POLICY_PASTE = "Paste";
    public static final String POLICY_SECURE_WEB_DOMAINS = "SecureWebDomains";
    public static final String POLICY_DOCUMENT_EXCHANGE = "DocumentExchange";
    public static final String POLICY_INBOUND_DOCUMENT_EXCHANGE = "InboundDocumentExchange";
    public static final String POLICY_INBOUND_DOCUMENT_EXCHANGE_WHITELIST = "InboundDocumentExchangeWhitelist";
    public static final String POLICY_OPENIN_EXCLUSION_LIST = "OpenInExclusionList";
    public static final String VALUE_OPENIN_EXCLUSION_DEFAULT = "";

    public static final String POLICY_NETWORK_ACCESS = "NetworkAccess";
    public static final String VALUE_NETWORK_ACCESS_BLOCKED = "NetworkAccessBlocked";
    public static final String VALUE_NETWORK_ACCESS_TUNNELED = "NetworkAccessTunneled";
    public static final String POLICY_DISABLE_NETWORK_ACCESS = "DisableNetworkAccess";
    public static final String POLICY_DISABLE_LOCALHOST_CONNECTIONS = "DisableLocalhostConnections";

    public static final String POLICY_DISABLE_CAMERA = "DisableCamera";
    public static final String POLICY_DISABLE_MICROPHONE = "DisableMicrophone";
    public static final String POLICY_DISABLE_LOCATION = "DisableLocation";
    public static final String POLICY_DISABLE_SMS = "DisableSms";
    public static final String POLICY_DISABLE_SCREEN_CAPTURE = "DisableScreenCapture";
    public static final String POLICY_DISABLE_SENSOR = "DisableSensor";
    public static final String POLICY_DISABLE_NFC = "DisableNFC";
    public static final String POLICY_DISABLE_LOGGING = "BlockLogs";
    public static final String POLICY_DISABLE_PRINTING = "DisablePrinting";

    public static final String POLICY_CERTIFICATE_LABEL = "CertificateLabel";
    public static final String POLICY_ONLINE_SESSION_REQUIRED = "OnlineSessionRequired";
    public static final String POLICY_APPLICATION_PASSCODE_REQUIRED = "AppPasscode";

    public static final String POLICY_GEOFENCE_CENTER_LATITUDE = "GeofenceLatitude";
    public static final String POLICY_GEOFENCE_CENTER_LONGITUDE = "GeofenceLongitude";
    public static final String POLICY_GEOFENCE_RADIUS = "GeofenceRadius";
    public static final String POLICY_NETWORKACCESSMODE = "PreferredVpnMode";
    public static final String VALUE_SECUREBROWSE = "SecureBrowse";
    public static final String VALUE_VPN = "FullTunnel";
    public static final String POLICY_AUTHSUPPORT = "EnableVPNModeSwitch";
    public static final String POLICY_SPLIT_TUNNEL_REVERSE_EXCLUSION_LIST = "SplitTunnelReverseExclusionList";
    public static final String POLICY_URL_EXCLUSION_LIST = "UrlExclusionList";
    public static final String POLICY_ENABLE_GOOGLE_ANALYTICS = "EnableGoogleAnalytics";
    public static final String POLICY_ANALYTICS_DETAIL = "AnalyticsDetail";
    public static final String VALUE_ANALYTICS_DETAIL_COMPLETE = "AnalyticsDetailComplete";
    public static final String VALUE_ANALYTICS_DETAIL_ANONYMOUS = "AnalyticsDetailAnonymous";
    public static final String VALUE_ANALYTICS_DISABLED = "AnalyticsDetail_Disabled_";
    public static final String POLICY_KNOWN_CAMERA_APPS = "KnownCameraApps";
    public static final String POLICY_BLOCK_DEBUGGER_ACCESS = "BlockDebuggerAccess";

    public static final String POLICY_DEFAULT_LOG_LEVEL = "DefaultLoggerLevel";
    public static final String POLICY_DEFAULT_LOG_TARGET = "DefaultLoggerOutput";
    public static final String VALUE_LOG_TARGET_CONSOLE = "console";
    public static final String VALUE_LOG_TARGET_FILE = "file";
    /**
     * Console is the class default target. initializeCommon also forces console whenever a Bundle
     * is given without store XML.
     */
    public static final String VALUE_DEFAULT_LOG_TARGET = VALUE_LOG_TARGET_CONSOLE;
    public static final String POLICY_DEFAULT_LOG_FILE_SIZE = "MaxLogFileSize";
    public static final String VALUE_DEFAULT_LOG_FILE_SIZE = "2";
    public static final String POLICY_DEFAULT_LOG_FILE_COUNT = "MaxLogFiles";
    public static final String VALUE_DEFAULT_LOG_FILE_COUNT = "4";
    public static final String POLICY_SYSTEM_LOG_REDIRECT = "RedirectSystemLogs";
    public static final String POLICY_ENCRYPT_LOGS = "EncryptLogs";


    /**
     * These are the raw strings stored under MvpnNetworkAccess and MvpnSessionRequired. The switch
     * methods below map them to and from the enums, matching case-sensitively.
     */
    private static final String VALUE_MVPN_ACCESS_BLOCKED = "MvpnNetworkAccessBlocked";
    private static final String VALUE_MVPN_ACCESS_UNRESTRICTED = "MvpnNetworkAccessUnrestricted";
    private static final String VALUE_MVPN_TUNNELED_FULLVPN = "MvpnNetworkAccessTunneledFullVPN";
    private static final String VALUE_MVPN_TUNNELED_WEBSSO = "MvpnNetworkAccessTunneledWebSSO";
    private static final String VALUE_MVPN_TUNNELED_FULLVPN_AND_WEBSSO = "MvpnNetworkAccessTunneledFullVPNWebSSO";
    private static final String VALUE_MPVN_ACCESS_USE_PREVIOUS_SETTINGS = "MvpnNetworkAccessUsePreviousSettings";
    private static final String VALUE_MVPN_SESSION_REQUIRED_YES = "True";
    private static final String VALUE_MVPN_SESSION_REQUIRED_NO = "False";
    private static final String VALUE_MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS = "MvpnSessionRequiredUsePreviousSettings";
    /**
     * This is the semicolon-separated class default for EDPAppComplianceCriteria. getList with ";"
     * splits it into five entries.
     */
    public static final String VALUE_EDP_CRITRIA = "Android SDK 24;DebuggerAccess;RootedDevices;DeviceLock;DeviceEncrypted";

    public static final String POLICY_EDP_ENCRYPTION_RESPONSIBILITY = "EDPEncryptionRespEnum";
    public static final String POLICY_EDP_CRITERIA = "EDPAppComplianceCriteria";
    public static final String POLICY_EDP_NON_COMPLIANCE_ACTION = "EDPAppComplianceEnum";
    public static final String POLICY_EDP_ROOTED_DEVICE_CRITERIA = "EDPRootedDeviceCriteria";
    public static final String POLICY_EDP_ROOTED_BINARIES_CRITERIA = "EDPRootedBinariesCriteria";
    public static final String POLICY_EDP_ROOTED_PACKAGES_CRITERIA = "EDPRootedPackagesCriteria";
    public static final String POLICY_EDP_DISABLE_MIGRATION = "EDPDisableMigration";

    public static final String VALUE_NOT_REQUIRED = "NotRequired";
    public static final String VALUE_ALLOW = "Allow";
    public static final String VALUE_BLOCK = "Block";
    public static final String VALUE_BLOCKED = "Blocked";
    public static final String VALUE_WARN = "Warn";
    /**
     * These are semicolon-separated defaults for the three rooted-device criteria policies. This
     * class only stores them and splits them on request; the entries are interpreted elsewhere.
     */
    public static final String VALUE_EDP_ROOTED_DEVICE_CRITERIA = "TestKeys;RootedPackages;RootedBinaries;OtaCerts";
    public static final String VALUE_EDP_ROOTED_BINARIES_CRITERIA = "su;sukernel;supolicy;daemonsu;sush;busybox;.su;su-backup;mu";
    public static final String VALUE_EDP_ROOTED_PACKAGES_CRITERIA = "eu.chainfire.*;com.noshufou.android.su;.*.superuser;com.zachspong.temprootremovejb;com.ramdroid.appquarantine;.*.superuserandrootchecker;.*.rootsuperuser;.*.hideroot;com.roottricksashens.app;.*.busybox;.*.busyboxonrails;.*.busybox.installer";
    public static final String VALUE_OFF = "Off";
    public static final String VALUE_PIN_OR_PASSCODE = "PinOrPasscode";
    public static final String VALUE_PATTERN_LOCK = "PatternScreenLock";
    public static final String POLICY_REQUIRE_DEVICE_LOCK = "RequireDeviceLock";
    public static final String POLICY_REQUIRE_DEVICE_ENCRYPTION = "RequireDeviceEncryption";
    public static final String POLICY_REQUIRE_INTERNAL_NETWORK = "RequireInternalNetwork";

    public static final String POLICY_SDK_MODE_CONTROL = "SDKModeControl";

    /**
     * Booleans are stored as these strings. getBoolean tests only for "false", ignoring case, so
     * any other text reads as true.
     */
    public static final String VALUE_TRUE  = "true";
    public static final String VALUE_FALSE = "false";

    public static final String VALUE_UNRESTRICTED = "Unrestricted";

    public static final String VALUE_FILE_ENCRYPTION_APPLICATION = "Application";

    /**
     * These are feature names for isFeatureDisabled, which prefixes "Disable". featureCamera gives
     * DisableCamera, which matches POLICY_DISABLE_CAMERA and its default "false".
     */
    public static final String featureNetworkAccess = "NetworkAccess";
    public static final String featureLocalhostConnections = "LocalhostConnections";
    public static final String featureClipboard = "CutAndCopy";
    public static final String featureClipboardPaste = "Paste";
    public static final String featureOpenIn = "DocumentExchange";
    public static final String featurePrinting = "Printing";
    public static final String featureGallery = "Gallery";
    public static final String featureCamera = "Camera";
    public static final String featureAudio = "Microphone";
    public static final String featureLocation = "Location";
    public static final String featureSMS = "Sms";
    public static final String featureSnapshot = "ScreenCapture";
    public static final String featureSensor = "Sensor";
    public static final String featureNFC = "NFC";

    /**
     * These two reuse policy names directly. The tunnel checks read them as plain keys, not
     * through isFeatureDisabled.
     */
    public static final String featureAuthSupport = POLICY_AUTHSUPPORT;
    public static final String featureNETWORKACCESSMODE = POLICY_NETWORKACCESSMODE;

    private final static String ENCRYPTION_SECURITY_GROUP_PREFIX = "-vault-";
    private final static String SECURITY_GROUP_PREFIX = "secgroup:";

    /**
     * getManagementModeValueFromPolicy derives this from SDKModeControl. SDK_APP makes
     * isVpnEnabled return false at once.
     */
    public enum ManagementMode {
        SDK_APP,
        LEGACY_WRAPPING
    }

    /**
     * getMvpnSessionRequiredValueFromPolicy parses this from MvpnSessionRequired. Any unrecognised
     * string maps to MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS.
     */
    public enum MvpnSessionRequired {
        MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS,
        MVPN_SESSION_REQUIRED_YES,
        MVPN_SESSION_REQUIRED_NO
    }

    /**
     * This is parsed from MvpnNetworkAccess. MPVN_ACCESS_USE_PREVIOUS_SETTINGS is also the
     * fallback for unrecognised strings. In the tunnel checks it means the older NetworkAccess and
     * PreferredVpnMode keys decide instead.
     */
    public enum MvpnNetworkAccessType {
        MPVN_ACCESS_USE_PREVIOUS_SETTINGS,
        MVPN_ACCESS_BLOCKED,
        MVPN_ACCESS_UNRESTRICTED,
        MVPN_TUNNELED_FULLVPN,
        MVPN_TUNNELED_WEBSSO,
        MVPN_TUNNELED_FULLVPN_AND_WEBSSO;
    }

    /**
     * Records which layer last wrote the map. Its ordinal is written to a Parcel and read back
     * with fromInt, so reordering these constants changes what a parcel decodes to.
     */
    public enum PolicySource {
        POLICIES_FROM_CLASS,
        POLICIES_FROM_DEFAULT_XML,
        POLICIES_FROM_PREMIUM_XML,
        POLICIES_FROM_CACHE,
        POLICIES_FROM_STORE;

        /**
         * Maps 0 to 3 to the first four constants and every other value to POLICIES_FROM_STORE,
         * including 4, negatives and large numbers. With the current constant order this is the
         * inverse of ordinal().
         */
        public static PolicySource fromInt(int value) {
            if( value == 0 )
                return PolicySource.POLICIES_FROM_CLASS;
            else if( value == 1 )
                return PolicySource.POLICIES_FROM_DEFAULT_XML;
            else if( value == 2 )
                return PolicySource.POLICIES_FROM_PREMIUM_XML;
            else if( value == 3 )
                return PolicySource.POLICIES_FROM_CACHE;
            else
                return PolicySource.POLICIES_FROM_STORE;
        }
    };

    // pairs of policy name and default value
    private final String[] policyDefaults = new String[] {
            POLICY_MAX_OFFLINE_PERIOD,                 "72",
            POLICY_REAUTHENTICATION_PERIOD,            VALUE_DEFAULT_REAUTHENTICATION_PERIOD,
            POLICY_BLOCK_ROOTED_DEVICES,               VALUE_TRUE,
            POLICY_WIFI_ONLY,                          VALUE_FALSE,
            POLICY_REQUIRE_INTERNAL_NETWORK,           VALUE_FALSE,
            POLICY_REQUIRE_DEVICE_ENCRYPTION,          VALUE_FALSE,
            POLICY_REQUIRE_DEVICE_LOCK,                VALUE_OFF,
            POLICY_INTERNAL_WIFI_NETWORK,              "",
            POLICY_ALLOWED_WIFI_NETWORK,               "",
            POLICY_UPGRADE_GRACE_PERIOD,               "168",
            POLICY_DISABLE_REQUIRED_UPGRADE,           "false",
            POLICY_AUTH_FAILURES_BEFORE_LOCK,          "5",
            POLICY_WIPE_DATA_ON_APP_LOCK,              "false",
            POLICY_ACTIVE_POLL_PERIOD,                 "60",
            POLICY_ENCRYPTION_KEYS,                    VALUE_OFFLINE,
            POLICY_FILE_ENCRYPTION_VERSION,            "2",
            POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE,     VALUE_DISABLED,
            POLICY_FILE_ENCRYPTION_PRIVATE_EXCLUSION_LIST, "",
            POLICY_FILE_ENCRYPTION_ACCESS_LIMITS,      "",
            POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC,      VALUE_DISABLED,
            POLICY_FILE_ENCRYPTION_PUBLIC_EXCLUSION_LIST, VALUE_FILE_ENCRYPTION_PUBLIC_EXCLUSIONS_DEFAULT,
            POLICY_FILE_ENCRYPTION_PUBLIC_MIGRATION,   VALUE_FILE_ENCRYPTION_PUBLIC_MIGRATION_WRITE,
            POLICY_ENCRYPT_LOGS,                       VALUE_FALSE,
            POLICY_SECURITY_GROUP,                     "",
            POLICY_CUT_AND_COPY,                       VALUE_UNRESTRICTED,
            POLICY_PASTE,                              VALUE_UNRESTRICTED,

            POLICY_SECURE_WEB_DOMAINS,                 "",
            POLICY_DOCUMENT_EXCHANGE,                  VALUE_UNRESTRICTED,
            POLICY_OPENIN_EXCLUSION_LIST,              "",
            POLICY_INBOUND_DOCUMENT_EXCHANGE,          VALUE_UNRESTRICTED,
            POLICY_INBOUND_DOCUMENT_EXCHANGE_WHITELIST,"",
            POLICY_NETWORK_ACCESS,                     VALUE_UNRESTRICTED,
            POLICY_MVPN_NETWORK_ACCESS,                VALUE_MPVN_ACCESS_USE_PREVIOUS_SETTINGS,
            POLICY_DISABLE_LOCALHOST_CONNECTIONS,      VALUE_FALSE,
            POLICY_DISABLE_CAMERA,                     VALUE_FALSE,
            POLICY_DISABLE_MICROPHONE,                 VALUE_FALSE,
            POLICY_DISABLE_LOCATION,                   VALUE_FALSE,
            POLICY_DISABLE_SMS,                        VALUE_FALSE,
            POLICY_DISABLE_SCREEN_CAPTURE,             VALUE_FALSE,
            POLICY_DISABLE_SENSOR,                     VALUE_FALSE,
            POLICY_DISABLE_NFC,                        VALUE_FALSE,
            POLICY_DISABLE_LOGGING,                    VALUE_FALSE,
            POLICY_DISABLE_PRINTING,                   VALUE_FALSE,
            POLICY_CERTIFICATE_LABEL,                  "",
            POLICY_ONLINE_SESSION_REQUIRED,            VALUE_FALSE,
            POLICY_MVPN_SESSION_REQUIRED,              VALUE_MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS,
            POLICY_APPLICATION_PASSCODE_REQUIRED,      VALUE_TRUE,
            POLICY_GEOFENCE_CENTER_LATITUDE,           "0",
            POLICY_GEOFENCE_CENTER_LONGITUDE,          "0",
            POLICY_GEOFENCE_RADIUS,                    "0",

            POLICY_SPLIT_TUNNEL_REVERSE_EXCLUSION_LIST,          "",
            POLICY_MVPN_REDIRECT_WEB_TRAFFIC_WITH_SSO,       VALUE_TRUE,
            POLICY_MVPN_DISABLE_TCP_REDIRECT,     VALUE_TRUE,
            POLICY_MVPN_SESSION_REQUIRED,     VALUE_FALSE,
            POLICY_MVPN_EXCLUDE_DOMAINS,           "",
            POLICY_MVPN_GATEWAY_ADDRESS,        "",

            POLICY_URL_EXCLUSION_LIST,           "",

            POLICY_ENABLE_GOOGLE_ANALYTICS,            VALUE_TRUE,
            POLICY_DISABLE_GALLERY,                    VALUE_FALSE,
            POLICY_BLOCK_DEBUGGER_ACCESS,              VALUE_TRUE,
            POLICY_WORKMAIL_EXCHANGE_SERVER,           "",
            POLICY_WORKMAIL_MAIL_DOMAIN,               "",
            POLICY_WORKMAIL_BACKGROUND_SERVICES,       "",
            POLICY_WORKMAIL_BACKGROUND_SERVICES_TICKET_EXPIRATION, "168",
            POLICY_WORKMAIL_BACKGROUND_SERVICES_GATEWAY, "",

            POLICY_DEFAULT_LOG_LEVEL,                  Integer.toString(Log.WARN),
            POLICY_DEFAULT_LOG_TARGET,                 VALUE_DEFAULT_LOG_TARGET,
            POLICY_DEFAULT_LOG_FILE_SIZE,              VALUE_DEFAULT_LOG_FILE_SIZE,
            POLICY_DEFAULT_LOG_FILE_COUNT,             VALUE_DEFAULT_LOG_FILE_COUNT,
            POLICY_SYSTEM_LOG_REDIRECT,                VALUE_FALSE,

            POLICY_EDP_ENCRYPTION_RESPONSIBILITY,      VALUE_XENMOBILE,
            POLICY_EDP_CRITERIA,                       VALUE_EDP_CRITRIA,
            POLICY_EDP_NON_COMPLIANCE_ACTION,          VALUE_BLOCK,
            POLICY_EDP_ROOTED_DEVICE_CRITERIA,         VALUE_EDP_ROOTED_DEVICE_CRITERIA,
            POLICY_EDP_ROOTED_BINARIES_CRITERIA,       VALUE_EDP_ROOTED_BINARIES_CRITERIA,
            POLICY_EDP_ROOTED_PACKAGES_CRITERIA,       VALUE_EDP_ROOTED_PACKAGES_CRITERIA,
            POLICY_SDK_MODE_CONTROL,                   "",
            POLICY_KNOWN_CAMERA_APPS,                  VALUE_CAMERA_APPS,
      };

    /**
     * This is the version tag for Java serialization. The serialized instance fields include the
     * map, the XML text, the source, the defaults array and the SAX parse state.
     */
    private static final long serialVersionUID = 1L;
    /**
     * This is the class default for KnownCameraApps. String.split drops trailing empty strings, so
     * getList(key, ";") on this value returns four package names, not five.
     */
    public static final String VALUE_CAMERA_APPS = "com.google.android.GoogleCamera;com.sec.android.app.camera;com.oppo.camera;com.android.camera;";

    /**
     * This is the one map that every layer writes into and every getter reads. getHashMap hands
     * out this same object, so changes made through it show up here too.
     */
    private HashMap<String, String> mPolicyStringHash;
    /**
     * Holds the text of the last XML document given to a constructor; when both premium and store
     * XML are used, the store text replaces the premium text. It stays null after the no-argument
     * and Parcel constructors.
     */
    private String mPolicyXML;
    /**
     * Starts as POLICIES_FROM_CLASS, and initializeCommon raises it as each layer is applied. The
     * String and byte[] constructors leave it at POLICIES_FROM_CLASS even after a successful
     * parse.
     */
    private PolicySource policySource = PolicySource.POLICIES_FROM_CLASS;

    /**
     * Walks the even indexes of policyDefaults, so it lists only names that have a class default,
     * in array order. Keys that arrived only from XML, a Bundle or preferences are not included.
     */
    public List<String> getPolicyNames() {
        ArrayList<String> result = new ArrayList<String>();
        for( int i = 0; i < policyDefaults.length; i += 2 ) {
            result.add(policyDefaults[i]);
        }
        return result;
    }

    public PolicySource getPolicySource() {
        return policySource;
    }

    /**
     * This looks up "Disable" + feature; for example featureCamera reads DisableCamera. It returns
     * true only when that value equals "Disabled" or "true" ignoring case, so the class default
     * "false" reads as not disabled. With no map at all, the feature counts as disabled.
     */
    public boolean isFeatureDisabled(String feature) {
        if (mPolicyStringHash != null) {
            String value = mPolicyStringHash.get("Disable" + feature);
            return VALUE_DISABLED.equalsIgnoreCase(value) || VALUE_TRUE.equalsIgnoreCase(value);
        }
        return true;
    }

    private static final String TAG = "MDX-Policies";

    /**
     * This SAX flag is true only between the start and end of a Policies element. Elements outside
     * that span are never stored.
     */
    private boolean policiesNodeFound = false;
    /**
     * Holds the text gathered for the current element; characters appends to it and startElement
     * resets it.
     */
    private String tempValue = "";
    /**
     * This is the name of the most recent element started inside Policies. parseDocument's error
     * logs report it as the last policy parsed, though that element may not have been stored yet.
     */
    private String tempName = "";

    /**
     * Loads only the class defaults and leaves mPolicyXML null. CREATOR starts from this state
     * before overlaying the parcelled values.
     */
    public PolicyParser() {
        mPolicyStringHash = new HashMap<String,String>();
        for( int i = 0; i < policyDefaults.length; i += 2 ) {
            String k = policyDefaults[i];
            String v = policyDefaults[i+1];
            mPolicyStringHash.put(k,v);
        }

    }

    /**
     * Hands all layering to initializeCommon, where each argument may be null and is then skipped.
     */
    public PolicyParser(SharedPreferences store, byte[] storexml, Bundle defaults, byte[] premiumxml) {
        super();
        initializeCommon(store,storexml,defaults,premiumxml);
    }

    /**
     * Reads the layout that writeToParcel produces: the source ordinal, the entry count, then key
     * and value strings. The map starts empty here, so only the parcelled entries are present,
     * with no class defaults.
     */
    public PolicyParser(Parcel in) {
        policySource = PolicySource.fromInt(in.readInt());
        mPolicyStringHash = new HashMap<String, String>();

        for (int len = in.readInt(); len > 0; len-- ) {
            // Java evaluates arguments left to right, so the first readString is the key and the
            // second is the value, matching the write order.
            setPolicyValue(in.readString(), in.readString());
        }
    }

    /**
     * Layers are applied in a fixed order, and each put overwrites earlier keys: class defaults,
     * Bundle defaults, premium XML, cached preferences, then store XML. Example: a Bundle with no
     * store XML and non-empty preferences skips the premium XML. The preferences then override the
     * Bundle, and the source ends as POLICIES_FROM_CACHE.
     */
    private void initializeCommon(SharedPreferences store, byte[] storexml, Bundle defaults, byte[] premiumxml) {

        boolean gotStore = false;
        boolean gotStoreRestrictions = false;

        // Store XML counts only when the array is non-empty; an empty array behaves like null.
        if( storexml != null && storexml.length > 0 )
            gotStore = true;

        Map<String,?> rawStoreMap = null;
        if( store != null ) {
            // getAll returns every stored entry whatever its type; only String values are used
            // below.
            rawStoreMap = store.getAll();
        }
        // Non-empty preferences mean the policies were saved earlier, and that alone blocks the
        // premium XML below.
        gotStoreRestrictions = rawStoreMap != null && rawStoreMap.size() > 0;

        mPolicyStringHash = new HashMap<String, String>();
        // Class defaults go in first, so each built-in name starts with a value even if no later
        // layer sets it.
        for( int i = 0; i < policyDefaults.length; i += 2 ) {
            String k = policyDefaults[i];
            String v = policyDefaults[i+1];
            mPolicyStringHash.put(k,v);
        }
        policySource = PolicySource.POLICIES_FROM_CLASS;

        if( defaults != null ) {
            Set<String> ks = defaults.keySet();
            for( String k : ks ) {
                // Bundle.getString returns null for a value that is not a String, so such a key is
                // stored with a null value.
                String v = defaults.getString(k);
                mPolicyStringHash.put(k,v);
            }
            // Without store XML, the log target is reset to console, replacing any Bundle value.
            // Cached preferences applied later can still change it.
            if( gotStore == false )
                mPolicyStringHash.put(POLICY_DEFAULT_LOG_TARGET, VALUE_LOG_TARGET_CONSOLE );
            policySource = PolicySource.POLICIES_FROM_DEFAULT_XML;
        } else {
            Log.e(TAG,"Default policies XML file not found in Assets!");
        }

        // Premium XML is applied only when there is neither store XML nor any saved preference.
        if( premiumxml != null && premiumxml.length > 0 && gotStore == false && gotStoreRestrictions == false ) {
            mPolicyXML = new String(premiumxml);
            // A failed parse is only logged. Entries read before the error stay in the map, and
            // the source is still set to premium.
            if( parseDocument("Premium", premiumxml) == false )
                Log.e(TAG,"Error parsing premium policies XML = '" + mPolicyXML + "'");

            policySource = PolicySource.POLICIES_FROM_PREMIUM_XML;
        }

        // Cached preferences override the Bundle and class layers. Non-String values, such as ints
        // or booleans, are skipped and leave the earlier value in place.
        if( gotStoreRestrictions == true ) {
            policySource = PolicySource.POLICIES_FROM_CACHE;
            Set<String> keys = rawStoreMap.keySet();
            for( String key : keys ) {
                Object o = rawStoreMap.get(key);
                if( o != null && o instanceof String ) {
                    String v = (String)o;
                    mPolicyStringHash.put(key, v);
                }
            }
        }

        // Store XML is applied last, so it has the highest precedence. Keys it does not contain
        // keep their values from earlier layers, including cached preferences.
        if( gotStore == true ) {
            mPolicyXML = new String(storexml);
            if( parseDocument("Store", storexml) == false )
                Log.e(TAG,"Error parsing store policies XML = '" + mPolicyXML + "'");

            // save any store policies we read
            if( store != null ) {
                // Writes back the whole merged map, defaults included. A later construction with
                // no store XML then finds non-empty preferences, skips the premium XML and reports
                // POLICIES_FROM_CACHE.
                SharedPreferences.Editor edit = store.edit();
                for( String k : mPolicyStringHash.keySet() ) {
                    String v = mPolicyStringHash.get(k);
                    edit.putString(k, v);
                }
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so no success or failure is reported here.
                edit.apply();
            }
            // This is set even when the store parse above failed.
            policySource = PolicySource.POLICIES_FROM_STORE;
        }

    }

    /**
     * Parses the text over the class defaults. String.getBytes uses the platform default charset,
     * and mPolicyXML keeps the given text even when it is null or empty.
     */
    public PolicyParser(String policiesXML) {
        super();
        policySource = PolicySource.POLICIES_FROM_CLASS;
        mPolicyXML = policiesXML;
        mPolicyStringHash = new HashMap<String, String>();
        for( int i = 0; i < policyDefaults.length; i += 2 ) {
            String k = policyDefaults[i];
            String v = policyDefaults[i+1];
            mPolicyStringHash.put(k,v);
        }
        // Null or empty text skips parsing and leaves only the defaults.
        if( TextUtils.isEmpty(policiesXML) == false ) {
            if (parseDocument("Store", policiesXML.getBytes()) == false) {
                Log.e(TAG, "Error parsing policies XML = " + mPolicyXML);
            }
        }
    }

    /**
     * Works like the String constructor but takes bytes. mPolicyXML is set only for a non-empty
     * array, decoded with the default charset.
     */
    public PolicyParser(byte[] xml) {
        super();
        policySource = PolicySource.POLICIES_FROM_CLASS;
        mPolicyStringHash = new HashMap<String, String>();
        for( int i = 0; i < policyDefaults.length; i += 2 ) {
            String k = policyDefaults[i];
            String v = policyDefaults[i+1];
            mPolicyStringHash.put(k,v);
        }
        if( xml != null && xml.length > 0 ) {
            mPolicyXML = new String(xml);
            if( parseDocument("Store", xml) == false )
                Log.e(TAG,"Error parsing policies = '" + mPolicyXML + "'");
        }
    }


    /**
     * Returns the live map, not a copy; writeToParcel also reads the map through this method.
     */
    public Map<String,String> getHashMap() {
        return mPolicyStringHash;
    }

    /**
     * Parses xml with this object as the SAX handler, so values land in mPolicyStringHash as each
     * element closes, and which only labels the log lines. Returns true only when parsing
     * finished; on false, entries read before the failure remain.
     */
    private boolean parseDocument(String which, byte[] xml) {

        SAXParserFactory spf = SAXParserFactory.newInstance();
        // do not resolve external entities from the policies XML
        try {
            // If the factory rejects these features, the failure is only logged, and parsing goes
            // ahead with the factory's default entity handling.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {
            Log.w(TAG, "Could not disable external entities: " + e.getMessage());
        }
        SAXParser sp;
        try {
            sp = spf.newSAXParser();
            // parse calls startElement, characters and endElement below in document order, all on
            // this instance.
            sp.parse(new ByteArrayInputStream(xml), this );
            return true;
        } catch (SAXException e) {
            Log.e(TAG,which + " Policies XML corruption detected = " + e.getMessage() + ", Last policy parsed = " + tempName );
        } catch (ParserConfigurationException e) {
            Log.e(TAG,which + " Policies XML corruption detected = " + e.getMessage() + ", Last policy parsed = " + tempName );
        } catch (IOException e) {
            Log.e(TAG,"IOException parsing " + which + " XML policies = " + e.getMessage() + ", Last policy parsed = " + tempName );
        }
        return false;
    }

    public String getXML() {
        return mPolicyXML;
    }

    /**
     * Logs the source and entry count, then each key in sorted order. The TreeSet only sorts,
     * since map keys are already unique.
     */
    public void printPolicies() {

        Log.i(TAG,getPolicySource() + " = " + mPolicyStringHash.size() );

        Set<String> keys = mPolicyStringHash.keySet();
        Set<String> sortedUniqueKeys = new TreeSet<String>(keys);

        for( String s : sortedUniqueKeys ) {
            Log.i(TAG,s + " = " + mPolicyStringHash.get(s) );
        }
    }

    /**
     * Example: for <Policies><WifiOnly>true</WifiOnly></Policies>, starting Policies sets the flag
     * but not tempName. Starting WifiOnly sets tempName to WifiOnly and clears tempValue,
     * characters adds "true", and endElement stores WifiOnly=true.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // The value is cleared for every element, so whitespace between elements never carries
        // into the next element's value.
        tempValue = "";

        if( policiesNodeFound ) {
            tempName = qName;
            tempValue = "";
        }

        // The flag is set after the check above, so the Policies element itself never becomes
        // tempName; the name match ignores case.
        if( qName.equalsIgnoreCase("Policies") ) {
            policiesNodeFound = true;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may split one text node into several calls, so text is appended rather than
        // assigned.
        tempValue = tempValue + new String(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The flag is cleared before the check below, so closing Policies stores nothing.
        if( qName.equalsIgnoreCase("Policies") ) {
            policiesNodeFound = false;
        }

        if( policiesNodeFound ) {
            // Values are stored untrimmed, so " true " keeps its spaces. A later element with the
            // same name overwrites an earlier one.
            mPolicyStringHash.put(tempName, tempValue);
        }
    }

    /**
     * Returns null for a name that no layer set.
     */
    public String getString(String key) {
        return mPolicyStringHash.get(key);
    }

    /**
     * Missing, empty or non-numeric values give 0, and a non-numeric value is logged first.
     * Example: "168" gives 168, "7.5" logs and gives 0, and "" gives 0 without a log.
     */
    public int getInt(String key) {
        String stringValue = mPolicyStringHash.get(key);
        if( TextUtils.isEmpty(stringValue) == false ) {
            try {
                return Integer.valueOf(stringValue).intValue();
            } catch (NumberFormatException e) {
                Log.e(TAG, "Trying to read " + key + " as an integer, value = " + stringValue, e);
            }
        }
        return 0;
    }

    /**
     * Anything but "false", ignoring case, counts as true, including null, an empty string and
     * "Disabled". Example: "FALSE" gives false, and an unset key gives true.
     */
    public boolean getBoolean(String key) {
        String stringValue = mPolicyStringHash.get(key);
        return ! VALUE_FALSE.equalsIgnoreCase(stringValue);
    }

    /**
     * Works like getBoolean(key), but a missing or empty value gives defaultValue instead of true.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String stringValue = mPolicyStringHash.get(key);
        if (stringValue != null && stringValue.length() > 0) {
            return ! VALUE_FALSE.equalsIgnoreCase(stringValue);
        }

        return defaultValue;
    }

    /**
     * The delimiter is a regular expression, since String.split takes one, and trailing empty
     * entries are dropped. A missing or empty value gives null, not an empty array.
     */
    public String[] getList(String key, String delimiter) {
        String v = mPolicyStringHash.get(key);
        if( v != null && v.length() > 0 )
            return v.split(delimiter);
        else
            return null;
    }

    /**
     * Prefers MvpnGatewayAddress, whose class default is empty. Unless a layer sets it,
     * StepupAuthAddress is returned instead; that key has no class default and can be null.
     */
    public String getAuthenticationAGFQDN() {
        String x = getString(PolicyParser.POLICY_MVPN_GATEWAY_ADDRESS);
        if (TextUtils.isEmpty(x)) {
            x = getString(PolicyParser.POLICY_AUTH_AGFQDN);
        }
        return x;
    }

    /**
     * Overwrites any existing value without checks. CREATOR and the Parcel constructor rebuild the
     * map through this method.
     */
    public void setPolicyValue(String name, String value){
        mPolicyStringHash.put(name, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The layout is the source ordinal, the entry count, then each key followed by its value.
     * CREATOR and the Parcel constructor read it back in the same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Map<String, String> map = getHashMap();
        // The reader uses PolicySource.fromInt, which relies on the current constant order.
        dest.writeInt(policySource.ordinal());
        dest.writeInt(map.size());
        // HashMap iteration order is unspecified, so the pairs may come out in any order; the
        // readers put each pair by key, so the order does not matter.
        for (String key : map.keySet()) {
            dest.writeString(key);
            dest.writeString(map.get(key));
        }
    }

    /**
     * NetworkAccess decides only when MvpnNetworkAccess gives USE_PREVIOUS_SETTINGS. It must then
     * equal NetworkAccessTunneled ignoring case, so the class default Unrestricted gives false.
     * Blocked and unrestricted give false, and each tunneled type gives true.
     */
    public boolean isNetworkTunneled() {
        MvpnNetworkAccessType currentAccessType = getMvpnNetworkAccessModeValueFromPolicy();

        if (currentAccessType == MvpnNetworkAccessType.MPVN_ACCESS_USE_PREVIOUS_SETTINGS) {
            return VALUE_NETWORK_ACCESS_TUNNELED.equalsIgnoreCase(getString(PolicyParser.POLICY_NETWORK_ACCESS));
        } else if (currentAccessType == MvpnNetworkAccessType.MVPN_ACCESS_BLOCKED) {
            return false;
        } else if (currentAccessType == MvpnNetworkAccessType.MVPN_ACCESS_UNRESTRICTED) {
            return false;
        }

        // This is reached only for the three tunneled types.
        return true;
    }

    /**
     * True when BackgroundServices is non-empty; its class default is empty. isVpnEnabled requires
     * this to be false on every path.
     */
    public boolean isSTAConfigured() {
        String x = getString(PolicyParser.POLICY_WORKMAIL_BACKGROUND_SERVICES);
        return !TextUtils.isEmpty(x);
    }

    /**
     * With USE_PREVIOUS_SETTINGS, the network must be tunneled, and either PreferredVpnMode must
     * equal SecureBrowse exactly or EnableVPNModeSwitch must read true. Neither key has a class
     * default, so both are off unless set. Otherwise only the WebSSO and FullVPN-plus-WebSSO types
     * give true.
     */
    public boolean isTunnelWebSsoPolicyEnabled() {
        MvpnNetworkAccessType currentAccessType = getMvpnNetworkAccessModeValueFromPolicy();

        if (currentAccessType == MvpnNetworkAccessType.MPVN_ACCESS_USE_PREVIOUS_SETTINGS) {
            if (isNetworkTunneled()) {
                boolean featureAuthSupportEnabled = getBoolean(PolicyParser.featureAuthSupport, false);
                if (VALUE_SECUREBROWSE.equals(getString(PolicyParser.featureNETWORKACCESSMODE)) ||
                    featureAuthSupportEnabled) {
                    return true;
                }
            }
        } else if (currentAccessType == MvpnNetworkAccessType.MVPN_TUNNELED_WEBSSO ||
                   currentAccessType == MvpnNetworkAccessType.MVPN_TUNNELED_FULLVPN_AND_WEBSSO)
            return true;

        return false;
    }

    /**
     * Mirrors isTunnelWebSsoPolicyEnabled with FullTunnel in place of SecureBrowse.
     * EnableVPNModeSwitch alone satisfies either check, so a tunneled setup with it true reports
     * both modes as enabled.
     */
    public boolean isTunnelFullVpnPolicyEnabled() {
        MvpnNetworkAccessType currentAccessType = getMvpnNetworkAccessModeValueFromPolicy();

        if (currentAccessType == MvpnNetworkAccessType.MPVN_ACCESS_USE_PREVIOUS_SETTINGS) {
            if (isNetworkTunneled()) {
                boolean featureAuthSupportEnabled = getBoolean(PolicyParser.featureAuthSupport, false);
                if (VALUE_VPN.equals(getString(PolicyParser.featureNETWORKACCESSMODE)) ||
                        featureAuthSupportEnabled) {
                    return true;
                }
            }
        } else if (currentAccessType == MvpnNetworkAccessType.MVPN_TUNNELED_FULLVPN ||
                currentAccessType == MvpnNetworkAccessType.MVPN_TUNNELED_FULLVPN_AND_WEBSSO)
            return true;

        return false;
    }

    /**
     * Returns false only when the mode is USE_PREVIOUS_SETTINGS and at least one of
     * MvpnRedirectWebTrafficWithSSO or MvpnDisableTcpRedirect reads false; missing or empty values
     * count as true. Example: USE_PREVIOUS_SETTINGS with MvpnDisableTcpRedirect set to "false"
     * gives false, while any explicit access type gives true.
     */
    public boolean mvpnPoliciesSetToDefault() {
        return !(getMvpnNetworkAccessModeValueFromPolicy() == MvpnNetworkAccessType.MPVN_ACCESS_USE_PREVIOUS_SETTINGS &&
                (!(getBoolean(PolicyParser.POLICY_MVPN_REDIRECT_WEB_TRAFFIC_WITH_SSO, true) &&
                        getBoolean(PolicyParser.POLICY_MVPN_DISABLE_TCP_REDIRECT, true))));
    }

    /**
     * True when either tunnel check passes. isVpnEnabled uses it to decide whether those checks
     * replace the TCP-redirect setting.
     */
    public boolean isAtLeastOneMvpnPolicyEnabled() {
        return (isTunnelWebSsoPolicyEnabled() || isTunnelFullVpnPolicyEnabled());
    }

    /**
     * SDK mode always gives false. In USE_PREVIOUS_SETTINGS mode, the full-VPN choice starts as
     * the inverse of MvpnDisableTcpRedirect. It is replaced by isTunnelFullVpnPolicyEnabled when
     * the MVPN keys are at their defaults and a tunnel check passes. Every path also needs
     * BackgroundServices to be empty.
     */
    public boolean isVpnEnabled() {
        boolean result = false;
        if (getManagementModeValueFromPolicy() == ManagementMode.SDK_APP) {
            return false;
        }

        MvpnNetworkAccessType currentAccessType = getMvpnNetworkAccessModeValueFromPolicy();

        if (currentAccessType == MvpnNetworkAccessType.MPVN_ACCESS_USE_PREVIOUS_SETTINGS) {
            // With the class default "true" this starts false; only an explicit "false" starts it
            // true.
            boolean useFullVpnSettings = !getBoolean(PolicyParser.POLICY_MVPN_DISABLE_TCP_REDIRECT, true);
            // Example: mode USE_PREVIOUS_SETTINGS, both redirect keys true, NetworkAccess tunneled
            // and PreferredVpnMode FullTunnel. The condition holds, and useFullVpnSettings becomes
            // true.
            if (mvpnPoliciesSetToDefault() && isAtLeastOneMvpnPolicyEnabled()) {
                useFullVpnSettings = isTunnelFullVpnPolicyEnabled();
            }
            // With class defaults, NetworkAccess is Unrestricted, so isNetworkTunneled is false
            // and the result stays false.
            if (isNetworkTunneled() && useFullVpnSettings && !isSTAConfigured()) {
                result = true;
            }
        } else {
            // Explicit access types bypass the older keys; only the two FullVPN types qualify.
            if (!isSTAConfigured() && (currentAccessType == MvpnNetworkAccessType.MVPN_TUNNELED_FULLVPN ||
                    currentAccessType == MvpnNetworkAccessType.MVPN_TUNNELED_FULLVPN_AND_WEBSSO)) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Matches the stored string case-sensitively. Any unrecognised value, including one in a
     * different letter case, keeps the USE_PREVIOUS_SETTINGS fallback.
     */
    public MvpnNetworkAccessType getMvpnNetworkAccessModeValueFromPolicy() {
        String modeString = getString(PolicyParser.POLICY_MVPN_NETWORK_ACCESS);
        MvpnNetworkAccessType returnValue = MvpnNetworkAccessType.MPVN_ACCESS_USE_PREVIOUS_SETTINGS;

        switch (modeString) {
            case VALUE_MVPN_ACCESS_UNRESTRICTED:
                returnValue = MvpnNetworkAccessType.MVPN_ACCESS_UNRESTRICTED;
                break;
            case VALUE_MVPN_ACCESS_BLOCKED:
                returnValue = MvpnNetworkAccessType.MVPN_ACCESS_BLOCKED;
                break;
            case VALUE_MVPN_TUNNELED_FULLVPN:
                returnValue = MvpnNetworkAccessType.MVPN_TUNNELED_FULLVPN;
                break;
            case VALUE_MVPN_TUNNELED_WEBSSO:
                returnValue = MvpnNetworkAccessType.MVPN_TUNNELED_WEBSSO;
                break;
            case VALUE_MVPN_TUNNELED_FULLVPN_AND_WEBSSO:
                returnValue = MvpnNetworkAccessType.MVPN_TUNNELED_FULLVPN_AND_WEBSSO;
                break;
            case VALUE_MPVN_ACCESS_USE_PREVIOUS_SETTINGS:
                returnValue = MvpnNetworkAccessType.MPVN_ACCESS_USE_PREVIOUS_SETTINGS;
                break;
        }

        return returnValue;
    }

    /**
     * This is the inverse of getMvpnNetworkAccessModeValueFromPolicy. Every current constant has a
     * case, so a converted value parses back to the same constant, and "unknown" is only the
     * initial value.
     */
    public static String getStringValueFromMvpnNetworkAccessType(MvpnNetworkAccessType accessType) {
        String result = "unknown";

        switch (accessType) {
            case MVPN_ACCESS_BLOCKED:
                result = VALUE_MVPN_ACCESS_BLOCKED;
                break;
            case MVPN_ACCESS_UNRESTRICTED:
                result = VALUE_MVPN_ACCESS_UNRESTRICTED;
                break;
            case MVPN_TUNNELED_FULLVPN:
                result = VALUE_MVPN_TUNNELED_FULLVPN;
                break;
            case MVPN_TUNNELED_WEBSSO:
                result = VALUE_MVPN_TUNNELED_WEBSSO;
                break;
            case MVPN_TUNNELED_FULLVPN_AND_WEBSSO:
                result = VALUE_MVPN_TUNNELED_FULLVPN_AND_WEBSSO;
                break;
            case MPVN_ACCESS_USE_PREVIOUS_SETTINGS:
                result = VALUE_MPVN_ACCESS_USE_PREVIOUS_SETTINGS;
                break;
        }

        return result;
    }

    /**
     * SDKModeControl defaults to empty, which getBoolean(key, false) turns into LEGACY_WRAPPING.
     * Any non-empty value other than "false", such as "true" or "1", gives SDK_APP.
     */
    public ManagementMode getManagementModeValueFromPolicy() {
        return getBoolean(PolicyParser.POLICY_SDK_MODE_CONTROL, false) ?
            ManagementMode.SDK_APP : ManagementMode.LEGACY_WRAPPING;
    }

    /**
     * Matches "True" and "False" case-sensitively, so "true" in lower case falls through to
     * MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS.
     */
    public MvpnSessionRequired getMvpnSessionRequiredValueFromPolicy() {
        String requiredString = getString(PolicyParser.POLICY_MVPN_SESSION_REQUIRED);
        MvpnSessionRequired returnValue = MvpnSessionRequired.MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS;

        switch (requiredString) {
            case VALUE_MVPN_SESSION_REQUIRED_YES:
                returnValue = MvpnSessionRequired.MVPN_SESSION_REQUIRED_YES;
                break;
            case VALUE_MVPN_SESSION_REQUIRED_NO:
                returnValue = MvpnSessionRequired.MVPN_SESSION_REQUIRED_NO;
                break;
            case VALUE_MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS:
                returnValue = MvpnSessionRequired.MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS;
                break;
        }

        return returnValue;
    }


    /**
     * This is the inverse of getMvpnSessionRequiredValueFromPolicy and produces the capitalised
     * "True" and "False" that it matches.
     */
    public static String getStringValueFromMvpnSessionRequiredType(MvpnSessionRequired mvpnSessionRequired) {
        String result = "unknown";

        switch (mvpnSessionRequired) {
            case MVPN_SESSION_REQUIRED_NO:
                result = VALUE_MVPN_SESSION_REQUIRED_NO;
                break;
            case MVPN_SESSION_REQUIRED_YES:
                result = VALUE_MVPN_SESSION_REQUIRED_YES;
                break;
            case MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS:
                result = VALUE_MVPN_SESSION_REQUIRED_USE_PREVIOUS_SETTINGS;
                break;
        }
        return result;
    }

    /**
     * Starts from the class defaults, so names missing from the parcel keep their built-in values
     * while parcelled entries overwrite them.
     */
    public static final Parcelable.Creator<PolicyParser> CREATOR = new Parcelable.Creator<PolicyParser>() {
        @Override
        public PolicyParser createFromParcel(Parcel in) {
            PolicyParser obj = new PolicyParser();
            obj.policySource = PolicySource.fromInt(in.readInt());
            // The count comes first and sets how many key/value pairs follow.
            for (int len = in.readInt(); len > 0; len--) {
                obj.setPolicyValue(in.readString(), in.readString());
            }
            return obj;
        }

        @Override
        public PolicyParser[] newArray(int size) {
            return new PolicyParser[size];
        }
    };
}
