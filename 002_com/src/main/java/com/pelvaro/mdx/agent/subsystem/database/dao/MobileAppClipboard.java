/*
 * Holds one clipboard entry per row: text, a raw data blob, a security group and a timestamp.
 * create() inserts it, and update() and delete() address the row by m_id. refresh() does nothing,
 * so fields are never reloaded from the table through this class.
 */
package com.pelvaro.mdx.agent.subsystem.database.dao;

import android.content.ContentValues;

import com.pelvaro.mdx.agent.subsystem.database.BaseDao;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

public class MobileAppClipboard extends BaseDao {
	
	public static final String TABLE_NAME = "MobileAppClipboard";
	public static final String COLUMN_CLIPTEXT      = "ClipText";
	public static final String COLUMN_CLIPDATA      = "ClipData";
	public static final String COLUMN_SECURITY_GROUP = "SecurityGroup";
	public static final String COLUMN_TIMESTAMP     = "Timestamp";
	public static final String ID = "_id";
	
	/**
	 * SQLite assigns _id on insert because it is an integer primary key that the inserted values
	 * omit.
	 */
	public static final String CREATE_MAM_CLIPBOARD_TABLE =
			"create table if not exists " + TABLE_NAME + "(" +
			ID + " integer primary key, " +
			COLUMN_CLIPTEXT + " text" + ", " +
			COLUMN_CLIPDATA + " blob" + ", " +
			COLUMN_SECURITY_GROUP + " text" + ", " +
			COLUMN_TIMESTAMP + " integer)";

	public String m_clipText;
	public byte[] m_clipData;
	public String m_securityGroup;
	public int m_timestamp;
	public int m_id;
	
	public MobileAppClipboard(MASSAndroidDatabaseHelper databaseHelper) {
		super(databaseHelper);
	}

	/**
	 * _id is left out, so an insert lets SQLite choose it and an update never changes it.
	 */
	public ContentValues getContentValues() {
		
		ContentValues values = new ContentValues();
		values.put(COLUMN_CLIPTEXT, m_clipText);
		values.put(COLUMN_CLIPDATA, m_clipData);
		values.put(COLUMN_SECURITY_GROUP, m_securityGroup);
		values.put(COLUMN_TIMESTAMP, m_timestamp);
		
		return values;
	}

	@Override
	public long create() {
		
		ContentValues values = getContentValues();
		// Returns the new row id, or -1 on failure; that id is what m_id must hold for update()
		// and delete().
		return m_db.insert(TABLE_NAME, null, values);
		
	}

	@Override
	public int update() {
		
		ContentValues values = getContentValues();
		return m_db.update(TABLE_NAME, values, ID + " = ?", new String[] { Integer.toString(m_id)});
	}

	@Override
	public int delete() {
		return m_db.delete(TABLE_NAME, ID + " = ?", new String[] { Integer.toString(m_id)});
	}

	@Override
	public void refresh() {
	}

}
