/*
 * Describes the AuthenticationInfo table, one row per profile id, and reads its random-number
 * columns into private fields. Only delete() and refresh() touch the database; both create
 * overloads and update() return 0 without writing anything. getAuthenticationInfo is the only
 * place that sets m_profileId, so objects built through the public constructor query with profile
 * id 0.
 */
package com.pelvaro.work.database.Dao;

import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

/**
 * This is the authentication information table
 */
@Deprecated
public class AuthenticationInfo extends BaseDao
{
	public static final String TABLE_NAME = "AuthenticationInfo";
	public static final String COLUMN_PROFILE_ID = "profileId";
	public static final String COLUMN_UPDATE_TIME = "updated";
	public static final String COLUMN_RANDOM_NUMBER = "randomNumber";
	public static final String COLUMN_ENCRYPTED_RANDOM_NUMBER = "encryptedRandomNumber";

	/**
	 * profileId is declared both integer primary key and unique, so each profile can hold at most
	 * one row.
	 */
	public static final String CREATE_AUTH_INFO_TABLE = 
			"create table if not exists " + TABLE_NAME + "(" +
					COLUMN_PROFILE_ID + " integer primary key unique, " +
					COLUMN_UPDATE_TIME + " integer, " +
					COLUMN_RANDOM_NUMBER + " integer, " +
					COLUMN_ENCRYPTED_RANDOM_NUMBER + " integer" +
					"); ";

	public static String[] columns = 
	{ 
		COLUMN_PROFILE_ID, COLUMN_UPDATE_TIME, COLUMN_RANDOM_NUMBER, COLUMN_ENCRYPTED_RANDOM_NUMBER
	};

	private int m_profileId;
	private int m_randomNumber;
	private int m_encryptedRandomNumber;

	public AuthenticationInfo (AndroidDatabaseHelper db)
	{
		super(db);
	}
	
	@Override
	public long create()
	{
		// Writes nothing and always reports 0.
		return 0;
	}

	public long create(int profileId)
	{
		return 0;
	}


	@Override
	public int update()
	{
		return 0;
	}

	@Override
	public int delete()
	{
		int result = m_db.delete(TABLE_NAME,
				COLUMN_PROFILE_ID + " = ?", 
				new String[] {Integer.toString(m_profileId)});
		return result;
	}

	@Override
	public void refresh()
	{
		// The literal "profileId" matches COLUMN_PROFILE_ID.
		Cursor c = m_db.query(
				TABLE_NAME, 
				columns,
				"profileId = ?",
				new String[] {Integer.toString(m_profileId)},
				null,
				null,
				null); 
		// When no row exists, both numbers keep their defaults of 0.
		if (c.moveToFirst())
		{
			m_randomNumber = c.getInt(c.getColumnIndex(COLUMN_RANDOM_NUMBER));
			m_encryptedRandomNumber = c.getInt(c.getColumnIndex(COLUMN_ENCRYPTED_RANDOM_NUMBER));
		}
		c.close();
	}

	public int getProfileId()
	{
		return m_profileId;
	}

	public int getRandomNumber()
	{
		return m_randomNumber;
	}

	public int getEncryptedRandomNumber()
	{
		return m_encryptedRandomNumber;
	}

	/**
	 * Sets the key and loads the row in one step; the returned object is how callers get a
	 * profile's stored numbers.
	 */
	public static AuthenticationInfo getAuthenticationInfo(
			AndroidDatabaseHelper db, int profileId)
	{
		AuthenticationInfo result = new AuthenticationInfo(db);
		result.m_profileId = profileId;
		result.refresh();
		return result;
	}	
}
