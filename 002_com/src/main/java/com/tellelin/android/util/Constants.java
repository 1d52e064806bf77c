package com.tellelin.android.util;

/**
 * Used to store all the constants used by other classes
 */
public class Constants {
    /**
     * Global DLP tag, used for logging 
     */
    public static final String TAG = "DLP";
    /**
     * Generic flag for error messages 
     */
    public static final boolean LOG_ERROR = true;
    /**
	 * Generic flag for debug messages 
	 */
	public static final boolean LOG_DEBUG = true;

	/**
	 * The key used by activities to specify a book path
	 */
	public static final String BOOK_PATH = "BookPath";

	/**
	 * The file extension used for .zsa files
	 */
	public static final String ZSA_EXT = ".zsa";

	/**
	 * The marker used to note that a type is expectedly missing
	 */
	public static final String NOT_EXPECTED = "NOT_EXPECTED:";
	
	public static final String SPECIAL_CASE = "Special Case:";

	/**
	 * The action string for a new policy.
	 */
	public static final String ACTION_NEWPOLICY = "com.tellelin.action.NEWPOLICY";
	public static final String TAG_NOTIFICATION = "DialogNotification";
	/**
	 * The target folder of the database, phone or sdcard
	 */
	public static final int DB_DEFAULT = 0;
	/**
	 * DB_DEFAULT is 0, DB_PHONE 1 and DB_SDCARD 2; each adds one to the previous value, so
	 * inserting a value between them renumbers the later ones.
	 */
	public static final int DB_PHONE = DB_DEFAULT + 1;
	public static final int DB_SDCARD = DB_PHONE + 1;
	//The rowid of the database 
	public static final String ROWID="rowid";
	
	/**
	 * These are static final primitives and strings, so Java copies their values into callers at
	 * compile time; changing one needs those callers recompiled.
	 */
	public static final int TELLELIN_MAJOR_VERSION = 10;

	public static final int TELLELIN_MINOR_VERSION = 0;

	public static final int TELLELIN_MINIMUM_BUILD_VERSION = 9;

	/**
	 * Agent version string "10.2.0".
	 */
	public static final String AGENT_CASABLANCA_VERSION = "10.2.0";

	/**
	 * Agent version string "10.0.8".
	 */
	public static final String AGENT_BEETLEJUICE_VERSION = "10.0.8";

	/**
	 * Server version string "10.4.4".
	 */
	public static final String SERVER_HAS_SH_VERSION_UPDATED = "10.4.4";

	/**
	 * Version marker for cert pinning.
	 */
	public static final String CERT_PINNING_VERSION_2 = "2";

	/**
	 * The default maximum number of retries for a re enroll.
	 */
	public static final int MAX_RETRIES_FOR_REENROLL = 1;
}
