/*
 * Holds the shared constants of the library: provider authorities and paths, result codes, column
 * names, version markers and sentinel values. SecureStorage appends IGNORE_IF_NOT_MWEV1 to its
 * warning logs, and XmhlUtil returns INVALID_ATHENA_TOKEN_DURATION for bad token durations.
 */
package com.pelvaro.xmhl;

/**
 * List of constants used in the XMHL library.
 */
public class XMHLConstants {
    protected static final String RECEIVER_PACKAGE_NAME = "com.pelvaro.Receiver";
    protected static final String SECURE_HUB_PACKAGE_NAME = "com.tellelin";
    protected static final String XM_DATAPROVIDER_PATH = "LOGON_DATA";
    protected static final String XM_DATAPROVIDER_AUTHORITY = "com.pelvaro.client.Receiver.XMHelper.XMDataProvider";
    protected static final String LOGON_STATUS = "LogonStatus";
    protected static final String RECEIVER_LOGGED_ON = "LoggedOn";
    protected static final String CONTENT_SCHEME = "content";

    protected static final String STORE_ID = "StoreID";

    /**
     * Holds the same six values as the named hash constants below.
     */
    protected static int[] knownSignatures = new int[] { -165073, 3149260, 5829634, 749826, 1187513, 6409724 };

    /**
     * Result codes: zero is success, and each negative value is a distinct error.
     */
    public static final int SECURE_RPC_ERROR_GENERIC = -1;
    public static final int SECURE_RPC_SUCCESS = 0;
    public static final int SECURE_RPC_ERROR_ONLINE_SIGN_IN_REQUIRED = -2;
    public static final int SECURE_RPC_ERROR_NO_NETWORK = -3;

    protected static final int CitrixCertHash_androiddebugkey = 749826;
    protected static final int CitrixCertHash_androiddebugkey2 = 1187513;
    protected static final int CitrixCertHash_WorxHome_production = -165073;
    protected static final int CitrixCertHash_platform_x509_pem = 5829634;
    protected static final int CitrixCertHash_droid = 3149260;
    protected static final int CitrixCertHash_receiver = 6409724;

    /**
     * Appended to warning logs in SecureStorage when a provider read, write or delete fails.
     */
    protected static final String IGNORE_IF_NOT_MWEV1 = ": IGNORE this if the environment is not MWE v1 enabled.";

    protected static final String XMHL_AUTHORITY = "com.pelvaro.work.xmhl.XMHLProvider";

    public static final String XMHL_VERSION_FOR_SH = "xmhlVersionForSH";
    public static final String XMHL_VERSION_FOR_R = "xmhlVersionForR";
    public static final String XMHL_ENROLLMENT_STATUS_PATH = "enrollmentStatus";
    public static final String XMHL_INSTALLING_APPS_PATH = "installingApps";
    public static final String XMHL_INSTALLED_APPS_PATH = "installedApps";
    /**
     * Version markers; INVALID_XMHL_VERSION (-1) marks an unknown version.
     */
    static final int OLD_XMHL_VERSION = 0;
    static final int CURRENT_XMHL_VERSION = 1;

    public static final String COLUMN_IS_MDM_ENROLLED = "isMDMEnrolled";
    public static final String COLUMN_R_XMHL_VERSION = "RXMHLVersion";
    public static final String COLUMN_IS_SH_ENROLLED = "isSHEnrolled";
    public static final String COLUMN_SH_XMHL_VERSION = "SHXMHLVersion";
    public static final String COLUMN_INSTALLING_APPS_LIST = "installingAppsList";
    public static final String COLUMN_INSTALLED_APPS_LIST = "installedAppsList";
    public static final int INVALID_XMHL_VERSION = -1;
    public static final String SIGN_IN_FOR_APP_INSTALL = "signInForAppInstall";
	
	/**
	 * Returned by XmhlUtil.convertTokenLifetimeToSeconds for empty, malformed or out-of-range
	 * input; for example, "1.02:03:04" instead yields 93784 seconds.
	 */
	public static final long INVALID_ATHENA_TOKEN_DURATION = -1;

    /**
     * Three states: -1 means no stored setting, 0 disabled, 1 enabled.
     */
    static final int MOBILE_APP_AGGREGATION_NOT_FOUND = -1;
    static final int MOBIL_APP_AGGREGATION_DISABLED = 0;
    static final int MOBILE_APP_AGGREGATION_ENABLED = 1;

    public static final String DELIMITER = "#";
}
