/*
 * Maps one row of the Accounts table, which links a profile id to a primary site id, a primary
 * site services id and an mdm id. Instances are plain field holders. create inserts the three
 * values and keeps the returned row id, while update, refresh and delete address the row by
 * m_profileId. getAccount looks up a row by the site pair and fills an instance from it. The other
 * column names and the two migration arrays name columns the create statement does not define, and
 * the methods here do not use them.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class Account extends BaseDao 
{		
	// This is the name of the table for this entity
	public static final String TABLE_NAME = "Accounts";

	// This is the primary key for the table
	public static final String COLUMN_PROFILE_ID = "_id";

	// These are the columns that we require access to in all cases
	public static final String COLUMN_PRIMARY_SITE_ID = "primarySiteId";
	public static final String COLUMN_PRIMARY_SITE_SERVICES_ID = "primaryServicesId";
	public static final String COLUMN_MDM_ID = "mdmId";

	// These are the columns that can be populated by migration from an older database.
	public static final String COLUMN_PROFILENAME = "profileName";
	public static final String COLUMN_PROFILETYPE = "profileType";
	public static final String COLUMN_ADDRESS = "hostName";
	public static final String COLUMN_DOMAIN = "domain";
	public static final String COLUMN_SHORTCUT_COOKIE = "shortcutCookie";

	public static final String COLUMN_SAFE_READ_APPLIST = "safeReadApplist";
	public static final String COLUMN_UNIQUE_KEY = "cipherpassword";
	public static final String COLUMN_UNIQUE_KEY_ALLOWSAVE = "passwordAllowSave";
	public static final String COLUMN_UNIQUE_KEY_ACTUALLY_SAVED = "passwordActuallySaved";
	public static final String COLUMN_ENCRYPTION_SALT = "encryptionSalt";
	public static final String COLUMN_DEFAULT_GATEWAY = "DefaultGatewayId";
	public static final String COLUMN_SERVICE_RECORD_ID = "serviceRecordId";

	public static final String COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED = "offlinePasswordRequired";
	public static final String COLUMN_OFFLINE_UNIQUE_KEY = "offlinePassword";
	public static final String COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME = "offlinePasswordCreationTime";
	public static final String COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED = "offlinePasswordExpired";
	public static final String COLUMN_OFFLINE_UNIQUE_KEY_HISTORY = "offlinePasswordHistory";
	public static final String COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS = "offlinePasswordFailedAttempts";

	public static final String COLUMN_INACTIVITY_TIMER = "inactivityTimer";
	public static final String COLUMN_IS_LOCKED = "isLocked";

	public static final String COLUMN_ENABLE_BEACON_TEST = "enableBeaconTest";

	public static final String COLUMN_USER_EMAIL = "UserEmail";

	public static final String COLUMN_FIPS_MODE_ENABLED = "fipsModeEnabled";

	public static final String COLUMN_USER_ENTROPY_ENABLED = "UserEntropyEnabled";

	/**
	 * This is an sql statement to create the table
	 */
	public static final String CREATE_ACCOUNTS_TABLE = 
			"create table if not exists " + TABLE_NAME + "(" +
					COLUMN_PROFILE_ID + " integer primary key," +
					COLUMN_PRIMARY_SITE_ID + " integer not null, " +
					COLUMN_PRIMARY_SITE_SERVICES_ID + " integer not null, " +
					COLUMN_MDM_ID + " integer" +
					"); ";

	/**
	 * These columns are to be retrieved
	 */
	public static String[] columns = 
	{ 
		COLUMN_PRIMARY_SITE_ID, COLUMN_PRIMARY_SITE_SERVICES_ID, COLUMN_MDM_ID
	};

	public static String[] columnsThatCanBeMigrated = 
	{
		COLUMN_PROFILE_ID, COLUMN_PRIMARY_SITE_ID, COLUMN_PRIMARY_SITE_SERVICES_ID
	};

	public static String[] columnsRequiredForUpgrade =
	{ 
		COLUMN_PROFILENAME, COLUMN_PROFILETYPE, COLUMN_ADDRESS, COLUMN_DOMAIN, COLUMN_SHORTCUT_COOKIE, 
		COLUMN_SAFE_READ_APPLIST, COLUMN_UNIQUE_KEY, COLUMN_ENCRYPTION_SALT, COLUMN_UNIQUE_KEY_ALLOWSAVE, COLUMN_UNIQUE_KEY_ACTUALLY_SAVED,
		COLUMN_DEFAULT_GATEWAY, COLUMN_SERVICE_RECORD_ID, COLUMN_OFFLINE_UNIQUE_KEY_REQUIRED, COLUMN_OFFLINE_UNIQUE_KEY,
		COLUMN_OFFLINE_UNIQUE_KEY_CREATION_TIME, COLUMN_OFFLINE_UNIQUE_KEY_EXPIRED, COLUMN_OFFLINE_UNIQUE_KEY_HISTORY, COLUMN_OFFLINE_UNIQUE_KEY_FAILED_ATTEMPTS,
		COLUMN_INACTIVITY_TIMER, COLUMN_IS_LOCKED, COLUMN_ENABLE_BEACON_TEST, COLUMN_USER_EMAIL, COLUMN_FIPS_MODE_ENABLED, COLUMN_USER_ENTROPY_ENABLED

	};

	public int m_mdmId;
	public int m_primarySiteId;
	public int m_primarySiteServicesId;
	/**
	 * A value of -1 marks an instance not yet tied to a row; it stays -1 when getAccount finds no
	 * match.
	 */
	public int m_profileId = -1;	
	
	/**
	 * This is the constructor
	 * @param androidDatabaseHelper The database helper to use for this Dao
	 */
	public Account(AndroidDatabaseHelper androidDatabaseHelper) 
	{
		super(androidDatabaseHelper);
	}

	/**
	 * The key column is left out so that insert lets the database choose it and update never
	 * changes it.
	 */
	private ContentValues getContentValues()
	{
		ContentValues result = new ContentValues();
		result.put(COLUMN_PRIMARY_SITE_ID, m_primarySiteId);
		result.put(COLUMN_PRIMARY_SITE_SERVICES_ID, m_primarySiteServicesId);
		result.put(COLUMN_MDM_ID, m_mdmId);
		return result;
	}

	@Override
	public long create() 
	{
		ContentValues values = getContentValues();
		long result = m_db.insert(TABLE_NAME, null, values);
		// Keeps the new row id so that later update, refresh and delete calls address the inserted
		// row; the long id is narrowed to int.
		m_profileId = (int)result;
		return m_profileId;
	}

	@Override
	public int update() 
	{
		ContentValues values = getContentValues();
		int result = m_db.update(
				TABLE_NAME, 
				values, 
				COLUMN_PROFILE_ID + " = ?", 
				new String[] {Integer.toString(m_profileId)});
		return result;
	}

	@Override
	public void refresh() 
	{
		Cursor c = m_db.query(
				TABLE_NAME, 
				columns, 
				COLUMN_PROFILE_ID + " = ?", 
				new String[] {Integer.toString(m_profileId)}, 
				null, null, null);
		refresh(c);
	}

	/**
	 * Copies the first row's values into the fields when the cursor has a row, and leaves the
	 * fields unchanged otherwise. The cursor is closed in both cases, so callers must not use it
	 * afterwards. Columns are looked up by name, so the cursor must contain the three value
	 * columns.
	 */
	public void refresh(Cursor c)
	{	
		if (c.moveToFirst())
		{
			m_primarySiteId = c.getInt(c.getColumnIndex(COLUMN_PRIMARY_SITE_ID));
			m_primarySiteServicesId = c.getInt(c.getColumnIndex(COLUMN_PRIMARY_SITE_SERVICES_ID));
			m_mdmId = c.getInt(c.getColumnIndex(COLUMN_MDM_ID));
		}
		c.close();
	}

	@Override
	public int delete() 
	{
		int result = m_db.delete(
				TABLE_NAME,
				COLUMN_PROFILE_ID + " = ?", 
				new String[] {Integer.toString(m_profileId)});
		return result;
	}
	
	/**
	 * Finds the account for a site and services pair. The pair is stored first, so on no match the
	 * returned instance keeps those ids, with m_profileId at -1 and m_mdmId at 0, and calling
	 * create on it would insert that pair.
	 */
	public static Account getAccount(AndroidDatabaseHelper db, int primarySiteId, int primarySiteServicesId)
	{
		Account a = new Account(db);
		a.m_primarySiteId = primarySiteId;
		a.m_primarySiteServicesId = primarySiteServicesId;
		Cursor c = a.m_db.query(
				TABLE_NAME, 
				new String[] {COLUMN_PROFILE_ID, COLUMN_PRIMARY_SITE_ID, COLUMN_PRIMARY_SITE_SERVICES_ID, COLUMN_MDM_ID}, 
				COLUMN_PRIMARY_SITE_ID + " = ? AND " + COLUMN_PRIMARY_SITE_SERVICES_ID + " = ?", 
				new String[] {Integer.toString(primarySiteId), Integer.toString(primarySiteServicesId)}, 
				null, null, null);
		// The key must be read before refresh(c), because refresh closes the cursor; refresh then
		// moves to the same first row again and fills the other fields.
		if (c.moveToFirst())
		{
			a.m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
		}
		a.refresh(c);
		return a;
	}
}
