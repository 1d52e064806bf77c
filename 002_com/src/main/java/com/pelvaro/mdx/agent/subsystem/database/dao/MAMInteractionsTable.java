/*
 * Stores, per row, a profile id, the time of the last user interaction, and a signed-off flag that
 * defaults to 0. create() inserts a new row, while update(), delete() and refresh() address one
 * row by m_id.
 */
package com.pelvaro.mdx.agent.subsystem.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.mdx.agent.subsystem.database.BaseDao;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

/**
 * This table keeps track of the last known user interaction time and a per-user
 * signed-off status
 */

public class MAMInteractionsTable extends BaseDao {

	public static final String TABLE_NAME = "MAMInteractions";
	public static final String COLUMN_PROFILE_ID = "profileId";
	public static final String COLUMN_LAST_USER_INTERACTION = "last";
	public static final String COLUMN_USER_SIGNED_OFF = "signedOff";
	public static final String ID = "_id";

	/**
	 * Because _id is an integer primary key and getContentValues leaves it out, SQLite assigns it
	 * on insert, and create() returns that id. The caller must copy the id into m_id before
	 * update(), delete() or refresh() can find the row.
	 */
	public static final String CREATE_TABLE = "create table if not exists "
			+ TABLE_NAME 
			+ "("
			+ ID + " integer primary key, " 
			+ COLUMN_PROFILE_ID + " integer, "
			+ COLUMN_LAST_USER_INTERACTION + " integer" + ", " 
			+ COLUMN_USER_SIGNED_OFF + " integer default 0" 
			+ "); ";

	public int m_id;
	public int m_profileId;
	public long m_lastUserInteraction;
	public int m_userSignedOff;
	
	/**
	 * _id is not in this projection because refresh() selects by it and never reloads m_id.
	 */
	static String[] columns = { COLUMN_PROFILE_ID, COLUMN_LAST_USER_INTERACTION, COLUMN_USER_SIGNED_OFF };

	public MAMInteractionsTable(MASSAndroidDatabaseHelper databaseHelper) {
		super(databaseHelper);
	}

	private ContentValues getContentValues() {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_PROFILE_ID, m_profileId);
		// The long value fits the integer column, since SQLite integers are 64-bit.
		contentValues.put(COLUMN_LAST_USER_INTERACTION,	m_lastUserInteraction);
		contentValues.put(COLUMN_USER_SIGNED_OFF, m_userSignedOff);
		return contentValues;
	}

	@Override
	public long create() {
		ContentValues contentValues = getContentValues();
		return m_db.insert(TABLE_NAME, null, contentValues);
	}

	@Override
	public int update() {
		ContentValues contentValues = getContentValues();
		return m_db.update(TABLE_NAME, contentValues, ID + " = ?",
				new String[] { Integer.toString(m_id) });
	}

	@Override
	public int delete() {
		return m_db.delete(TABLE_NAME, ID + " = ?",
				new String[] { Integer.toString(m_id) });
	}

	@Override
	public void refresh() {
		Cursor cursor = m_db.query(TABLE_NAME, columns, ID + " = ?",
				new String[] { Integer.toString(m_id) }, null, null, null);

		// If the id matches no row, the fields are left unchanged.
		if (cursor.moveToFirst()) {
			m_profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_ID));
			m_lastUserInteraction = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_USER_INTERACTION));
			m_userSignedOff = cursor.getInt(cursor.getColumnIndex(COLUMN_USER_SIGNED_OFF));
		}

		cursor.close();
	}

}
