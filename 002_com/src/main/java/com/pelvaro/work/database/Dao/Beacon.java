/*
 * Maps one row of the Beacons table, holding a profile id, a beacon type stored as an enum
 * ordinal, a provisioning source and an address. Fields are filled by initialise or from a cursor,
 * written out by create and update, and reloaded by refresh. update, delete and refresh address
 * the row by m_id.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class Beacon extends BaseDao 
{
	public static final String TABLE_NAME = "Beacons";

	public static final String COLUMN_BEACON_ID = "_id";
	public static final String COLUMN_PROFILE_ID = "profileId";
	private static final String COLUMN_BEACON_TYPE = "BeaconType";
	private static final String COLUMN_PROVISIONING_SOURCE = "ProvisioingSource";
	private static final String COLUMN_BEACON_ADDRESS = "BeaconAddress";

	public static final String CREATE_BEACON_TABLE = 
			"create table if not exists " + TABLE_NAME + "(" +
					COLUMN_BEACON_ID + " integer" + " primary key, " +
					COLUMN_PROFILE_ID + " integer, " +
					COLUMN_BEACON_TYPE + " integer, " +
					COLUMN_PROVISIONING_SOURCE + " integer, " +
					COLUMN_BEACON_ADDRESS + " text" + 
					");";

	/**
	 * Leaves out the key column, so neither refresh path sets m_id; callers must set it
	 * themselves.
	 */
	static String[] columns = new String[] {
		COLUMN_PROFILE_ID,
		COLUMN_BEACON_TYPE, 
		COLUMN_PROVISIONING_SOURCE, 
		COLUMN_BEACON_ADDRESS
	};

	public int m_id;
	public int m_profileId;
	public int m_beaconType;
	public int m_provisioningSource;
	public String m_beaconAddress;
	
	public Beacon(AndroidDatabaseHelper db) 
	{
		super(db);
	}

	/**
	 * The cursor must already be on a row containing the four value columns; it is read but not
	 * moved or closed.
	 */
	public Beacon(AndroidDatabaseHelper db, Cursor c) 
	{
		super(db);
		refresh(c);
	}

	/**
	 * Stores the type as its ordinal, so reordering the enum constants changes what existing rows
	 * mean. The provisioning source keeps whatever value it already had.
	 */
	public void initialise(long profileId, String beaconAddress,
			com.pelvaro.work.authmanager.networklocation.Beacon.BeaconType beaconType)
	{
		m_profileId = (int) profileId;
		m_beaconAddress = beaconAddress;
		m_beaconType = beaconType.ordinal();
	}

	public ContentValues getContentValues()
	{
		ContentValues result = new ContentValues();
		result.put(COLUMN_PROFILE_ID, m_profileId);
		result.put(COLUMN_BEACON_TYPE, m_beaconType);
		result.put(COLUMN_PROVISIONING_SOURCE, m_provisioningSource);
		result.put(COLUMN_BEACON_ADDRESS, m_beaconAddress);
		return result;
	}

	@Override
	public long create() 
	{
		ContentValues cv = getContentValues();
		// Returns the new row id without storing it in m_id, so update, delete or refresh on this
		// instance needs m_id set first.
		return m_db.insert(TABLE_NAME, null, cv);
	}

	@Override
	public int update() 
	{
		ContentValues cv = getContentValues();
		int result = m_db.update(
				TABLE_NAME,
				cv,
				COLUMN_BEACON_ID + " = ?",
				new String[] {Integer.toString(m_id)});
		return result;
	}

	@Override
	public int delete() 
	{
		int result = m_db.delete(
				TABLE_NAME, 
				COLUMN_BEACON_ID + " = ?", 
				new String[] {Integer.toString(m_id)});
		return result;
	}

	@Override
	public void refresh() 
	{
		Cursor c = m_db.query(
				TABLE_NAME, 
				columns, 
				COLUMN_BEACON_ID + " = ?", 
				new String[] {Integer.toString(m_id)}, 
				null, null, null);	
		// When no row matches, the fields keep their current values.
		if(c.moveToFirst())
		{
			refresh(c);
		}
		c.close();
	}

	private void refresh(Cursor c)
	{
		m_profileId = c.getInt(c.getColumnIndex(COLUMN_PROFILE_ID));
		m_beaconType = c.getInt(c.getColumnIndex(COLUMN_BEACON_TYPE));
		m_provisioningSource = c.getInt(c.getColumnIndex(COLUMN_PROVISIONING_SOURCE));
		m_beaconAddress = c.getString(c.getColumnIndex(COLUMN_BEACON_ADDRESS));
	}
}
