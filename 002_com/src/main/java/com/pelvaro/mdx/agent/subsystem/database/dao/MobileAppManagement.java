/*
 * Maps one row of the MobileAppManagement SQLite table, keyed by app package name, onto public
 * mutable fields, and reads or writes that row through the inherited m_db with create, refresh,
 * update and delete. Every row operation matches on m_appPackageName, so callers set that field
 * before refresh, update or delete. Per-app policy text and policy version time are kept in the
 * agent's secret vault under keys built from the package name, through the static get/set pairs.
 * migrateMAMToAvatar copies any policy values still held in the table into the vault, then sets
 * both policy columns to NULL in every row.
 */
package com.pelvaro.mdx.agent.subsystem.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.Utils;
import com.pelvaro.mdx.agent.subsystem.database.BaseDao;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

public class MobileAppManagement extends BaseDao {

    public static final int                 TRUE                          = 1;
    public static final int                 FALSE                         = 0;
    public static final int 				DEVICE_NOT_CHECKED	 		  = -1;

	/* tablename */
	public static final String TABLE_NAME = "MobileAppManagement";

	/* columns */
	public static final String COLUMN_PROFILE_ID 			= "profileID";
	public static final String COLUMN_MAM_APP_LOCKED_REASON = "LockedReason";
	public static final String COLUMN_MAM_LAST_STATE_CHECK_TIME = "LastCheckTime";
	public static final String COLUMN_MAM_LAST_APP_LAUNCH_TIME = "LastAppLaunchTime";
	public static final String COLUMN_MAM_APP_STATE = "AppState";
	public static final String COLUMN_MAM_DS_RESOURCEID = "dsResourceId";
	public static final String COLUMN_MAM_FNAME = "fname";
	public static final String COLUMN_MAM_ICON = "icon";
	public static final String COLUMN_MAM_DOWNLOAD_URL = "downloadUrl";
	public static final String COLUMN_MAM_UPDATEAVAILTIME 	= "UpdateAvailTime";
	public static final String COLUMN_MAM_SIGNATURE 		= "Signature";
	public static final String COLUMN_MAM_LOG_LEVEL     	= "logLevel";
	public static final String COLUMN_MAM_LOG_TARGETS		= "logTargets";
	public static final String COLUMN_MAM_LOG_CLEAR     	= "logClear";
	public static final String COLUMN_MAM_LOG_RESET     	= "logReset";
	public static final String COLUMN_MAM_LOG_USE_WORXMAIL  = "logUseWorxMail";

    /* signature hash */
	public static final String COLUMN_MAM_SIGNATURE_HASH 	= "SignatureHash";
	public static final String COLUMN_MAM_PKGID 			= "packageID";

	public static final String COLUMN_MAM_PACKAGE 			= "appPackageName";
    // policies json string
	private static final String COLUMN_MAM_POLICIES 		= "policies";
    // policy version number
	private static final String COLUMN_MAM_POLICYTIME 		= "policyTime";
	
	/**
	 * Projection used by refresh; each value is looked up by name with getColumnIndex, so the
	 * order of this array has no effect on what is read.
	 */
	public static String[] columns = { 
		COLUMN_MAM_PKGID, COLUMN_PROFILE_ID, COLUMN_MAM_PACKAGE, COLUMN_MAM_POLICIES, COLUMN_MAM_POLICYTIME,   
		COLUMN_MAM_SIGNATURE_HASH , COLUMN_MAM_SIGNATURE, COLUMN_MAM_UPDATEAVAILTIME, COLUMN_MAM_APP_LOCKED_REASON, 
		COLUMN_MAM_LAST_STATE_CHECK_TIME, COLUMN_MAM_LAST_APP_LAUNCH_TIME, COLUMN_MAM_APP_STATE, 
		COLUMN_MAM_DS_RESOURCEID, COLUMN_MAM_FNAME, COLUMN_MAM_ICON,COLUMN_MAM_DOWNLOAD_URL, 
		COLUMN_MAM_LOG_LEVEL, COLUMN_MAM_LOG_TARGETS, COLUMN_MAM_LOG_CLEAR, COLUMN_MAM_LOG_RESET, 
		COLUMN_MAM_LOG_USE_WORXMAIL
	};
	
	/**
	 * The same names as columns except icon and downloadUrl.
	 */
	public static String[] loggable_columns = { 
		COLUMN_MAM_PKGID, COLUMN_PROFILE_ID, COLUMN_MAM_PACKAGE, COLUMN_MAM_POLICIES, COLUMN_MAM_POLICYTIME,   
		COLUMN_MAM_SIGNATURE_HASH , COLUMN_MAM_SIGNATURE, COLUMN_MAM_UPDATEAVAILTIME, COLUMN_MAM_APP_LOCKED_REASON, 
		COLUMN_MAM_LAST_STATE_CHECK_TIME, COLUMN_MAM_LAST_APP_LAUNCH_TIME, COLUMN_MAM_APP_STATE, 
		COLUMN_MAM_DS_RESOURCEID, COLUMN_MAM_FNAME, 
		COLUMN_MAM_LOG_LEVEL, COLUMN_MAM_LOG_TARGETS, COLUMN_MAM_LOG_CLEAR, COLUMN_MAM_LOG_RESET, 
		COLUMN_MAM_LOG_USE_WORXMAIL
	};

	/**
	 * Primary key of the table and the only match key for refresh, update and delete.
	 */
	public String 	m_appPackageName;
	public int      m_profileId;
	// policy version number
	public long 	m_policyTime;
	public String   m_policies;
	public int      m_signatureHash;
	public String   m_signature;
	public long 	m_updateAvailTime;
	public String   m_packageID;
	public int 		m_lockedReason;
	public long 	m_lastCheckTime;
	public long 	m_lastAppLaunchTime;
	public int 		m_appState;
	public String   m_dsResourceId;
	public byte[] 	m_icon;
	public String   m_fname;
	public int 	    m_logLevel;
	public int 	    m_logTargets;
	public boolean 	m_logClear;
	public boolean 	m_logReset;
	public boolean 	m_logUseWorxMail;
	public String   m_downloadUrl;

	/* DB Statements */
	public static final String CREATE_MAM_TABLE = "create table if not exists MobileAppManagement(appPackageName text primary key, packageID text, profileID integer, policies text, policyTime integer, SignatureHash integer, Signature text, UpdateAvailTime integer,LockedReason integer,LastCheckTime integer,LastAppLaunchTime integer,AppState integer,dsResourceId text,fname text, icon  blob, downloadUrl text, logLevel integer, logTargets integer, logClear integer, logReset integer, logUseWorxMail integer );";

    private static final Logger m_logger = Logger
            .getLogger(MobileAppManagement.class);

	/**
	 * Initial log settings: level -1, targets 1, clear off, reset on, use-mail on. They reach the
	 * database only when create or update writes them, and refresh replaces them only when a
	 * matching row exists.
	 */
	public MobileAppManagement(MASSAndroidDatabaseHelper helper){
        super(helper);
        m_logLevel = -1;
        m_logTargets = 1;
        m_logClear = false;
        m_logReset = true;
        m_logUseWorxMail = true;
    }

    /**
     * Holds a value for every column except policies and policyTime, so update never changes those
     * two and create leaves them NULL. The three log booleans are stored as integers 1 or 0, which
     * refresh reads back with its nonzero test.
     */
    private ContentValues getContentValues(){
		ContentValues objectValue = new ContentValues();
		objectValue.put(COLUMN_MAM_PACKAGE, m_appPackageName);
		objectValue.put(COLUMN_MAM_PKGID, m_packageID);
		objectValue.put(COLUMN_PROFILE_ID, m_profileId);
		objectValue.put(COLUMN_MAM_SIGNATURE_HASH, m_signatureHash);
		objectValue.put(COLUMN_MAM_SIGNATURE, m_signature);
		objectValue.put(COLUMN_MAM_UPDATEAVAILTIME, m_updateAvailTime);
		objectValue.put(COLUMN_MAM_APP_LOCKED_REASON, m_lockedReason);
		objectValue.put(COLUMN_MAM_LAST_STATE_CHECK_TIME, m_lastCheckTime);
		objectValue.put(COLUMN_MAM_LAST_APP_LAUNCH_TIME, m_lastAppLaunchTime);
		objectValue.put(COLUMN_MAM_APP_STATE, m_appState);
		objectValue.put(COLUMN_MAM_DS_RESOURCEID, m_dsResourceId);
		objectValue.put(COLUMN_MAM_FNAME, m_fname);
		objectValue.put(COLUMN_MAM_ICON, m_icon);
		objectValue.put(COLUMN_MAM_DOWNLOAD_URL, m_downloadUrl);
		objectValue.put(COLUMN_MAM_LOG_LEVEL, m_logLevel);
		objectValue.put(COLUMN_MAM_LOG_TARGETS, m_logTargets);
		objectValue.put(COLUMN_MAM_LOG_CLEAR, m_logClear);
		objectValue.put(COLUMN_MAM_LOG_RESET, m_logReset);
		objectValue.put(COLUMN_MAM_LOG_USE_WORXMAIL, m_logUseWorxMail);
        return objectValue;
    }
	
	// 
	// Add a record to the database
	//
	@Override
	public long create(){
		// SQLiteDatabase.insert returns the new row ID, or -1 on failure. Because appPackageName
		// is the primary key, a second create for a package already stored returns -1 instead of
		// replacing the row.
		ContentValues values = getContentValues();
		return m_db.insert(TABLE_NAME, null, values);
	}

	// 
	// Delete a record from the database
	//
	@Override
	public int delete(){
		// Returns the number of rows removed: 1 when the package is stored, 0 when it is not.
		String[] whereArgs = new String[1];
		whereArgs[0] = m_appPackageName;
		return m_db.delete(TABLE_NAME, COLUMN_MAM_PACKAGE + " = ?", whereArgs);
	}

	// 
	// Refresh the object from the database
	//
	@Override
	public void refresh(){
		// At most one row can match, because the package name is the primary key.
		Cursor c = m_db.query(TABLE_NAME, columns, COLUMN_MAM_PACKAGE + " = ?", new String[] { m_appPackageName }, null, null, null);
		// When no row matches, every field keeps its current value, including the constructor
		// defaults.
		if (c.moveToFirst()){
            m_packageID = c.getString(c.getColumnIndex(COLUMN_MAM_PKGID));
			m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
			m_signatureHash = c.getInt(c.getColumnIndex(COLUMN_MAM_SIGNATURE_HASH));
			m_signature = c.getString(c.getColumnIndex(COLUMN_MAM_SIGNATURE));
			m_updateAvailTime = c.getLong(c.getColumnIndex(COLUMN_MAM_UPDATEAVAILTIME));
			m_lockedReason = c.getInt(c.getColumnIndex(COLUMN_MAM_APP_LOCKED_REASON));
			m_lastCheckTime = c.getLong(c.getColumnIndex(COLUMN_MAM_LAST_STATE_CHECK_TIME));
			m_lastAppLaunchTime = c.getLong(c.getColumnIndex(COLUMN_MAM_LAST_APP_LAUNCH_TIME));
			m_appState = c.getInt(c.getColumnIndex(COLUMN_MAM_APP_STATE));
			m_dsResourceId = c.getString(c.getColumnIndex(COLUMN_MAM_DS_RESOURCEID));
			m_fname = c.getString(c.getColumnIndex(COLUMN_MAM_FNAME));
			m_icon = c.getBlob(c.getColumnIndex(COLUMN_MAM_ICON));
			m_downloadUrl = c.getString(c.getColumnIndex(COLUMN_MAM_DOWNLOAD_URL));
			
			m_logLevel = c.getInt(c.getColumnIndex(COLUMN_MAM_LOG_LEVEL));
			m_logTargets = c.getInt(c.getColumnIndex(COLUMN_MAM_LOG_TARGETS));
			// Any nonzero stored value counts as true; for example, 2 gives true and 0 gives
			// false.
			m_logClear = (c.getInt(c.getColumnIndex(COLUMN_MAM_LOG_CLEAR)) != 0) ? true : false;
			m_logReset = (c.getInt(c.getColumnIndex(COLUMN_MAM_LOG_RESET)) != 0) ? true : false;
			m_logUseWorxMail = (c.getInt(c.getColumnIndex(COLUMN_MAM_LOG_USE_WORXMAIL)) != 0) ? true : false;
		}
		// The cursor is closed on both paths, with or without a matching row.
		c.close();
	}

	@Override
	public int update() {
		// Overwrites every column that getContentValues holds with the current field values. It
		// returns the number of rows changed, which is 0 when the package has no row; nothing is
		// inserted in that case.
		ContentValues objectValue = getContentValues();
		String where = COLUMN_MAM_PACKAGE + " = ?";
		String whereArgs[] = { m_appPackageName };
		return m_db.update(TABLE_NAME, objectValue, where, whereArgs);
	}

	 public static void migrateMAMToAvatar(Context context) {
		 // Opens the shared helper's writable database and walks every row, reading only the
		 // package name and the two policy columns.
		 MASSAndroidDatabaseHelper helper = MASSAndroidDatabaseHelper.getHelper(context);
		 SQLiteDatabase db = helper.getWritableDatabase();
		 Cursor c = db.query(TABLE_NAME, new String[] {
				 COLUMN_MAM_PACKAGE,
				 COLUMN_MAM_POLICIES,
				 COLUMN_MAM_POLICYTIME},
                 null,
                 null,
                 null,
                 null,
                 null);
		 if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String app = c.getString(c.getColumnIndex(COLUMN_MAM_PACKAGE));
				String policies = c.getString(c.getColumnIndex(COLUMN_MAM_POLICIES));				
				// Rows with an empty or NULL package name or policy text are skipped, so their
				// policy time is not copied to the vault either.
				if (!TextUtils.isEmpty(app) && !TextUtils.isEmpty(policies))
				{
					// A NULL policyTime reads as 0 here and is written to the vault as 0.
					long time = c.getLong(c.getColumnIndex(COLUMN_MAM_POLICYTIME));
					/* Write out the policy information to the vault */
					if (!MobileAppManagement.setAppPolicies(context, app, policies)) {
						m_logger.i("Failed to upgrade app policies " + app + " to " + policies);
					}
					/* Write out the policy management time to the vault */
					if (!MobileAppManagement.setAppPolicyTime(context, app, time)) {
						m_logger.i("Failed to upgrade app policies time " + app + " to " + time);
					}
				}
				c.moveToNext();
			}
		 }
		 c.close();
		 /* Null out the policy information in the table */
		 ContentValues values = new ContentValues(2);
		 values.putNull(COLUMN_MAM_POLICIES);
		 values.putNull(COLUMN_MAM_POLICYTIME);
		 // A null where clause applies the update to every row, including rows skipped above.
		 db.update(TABLE_NAME, values, null, null);
		 helper.close();
	 }

    /**
     * Get the per application policies from the vault.
     */
    public static String getAppPolicies(Context context, String packageName) {
        // The key is the fixed prefix followed by the package name; setAppPolicies must build the
        // identical key for a later read to find it.
        String vault = "MAM-app-policies-" + packageName;
        return MDXAgent.agent.secretVaultAPIs().getGenericVaultString(context, vault);
    }

    /**
     * Set the policies associated with the application package name. This is used
     * when migrating legacy databases out of storage in the data base.
     */
    public static boolean setAppPolicies(Context context, String packageName, String policies) {
        String vault = "MAM-app-policies-" + packageName;
        return MDXAgent.agent.secretVaultAPIs().setGenericVaultString(context, vault, policies);
    }

    /**
     * Retrieve the versioning value associated with the application, or 0 if none is stored.
     */
    public static long getAppPolicyTime(Context context, String packageName) {
        String vault = "MAM-app-policy-time-" + packageName;
        // The time is held in the vault as raw bytes rather than as a string and is decoded from
        // offset 0.
        byte [] timeValue = MDXAgent.agent.secretVaultAPIs().getGenericVaultValue(context, vault);
        return Utils.convertByteArrayToLong(timeValue, 0);
    }

    /**
     * Set the timestamp value associated with the application.
     */
    public static boolean setAppPolicyTime(Context context, String packageName, long time) {
        String vault = "MAM-app-policy-time-" + packageName;
        // The bytes written here are what getAppPolicyTime decodes. The key prefix must stay
        // identical in both methods.
        byte [] timeValue = Utils.convertLongToByteArray(time);
        return MDXAgent.agent.secretVaultAPIs().setGenericVaultValue(context, vault, timeValue);
    }
}
