/*
 * Records signature rows for app packages: the package name, an integer hash, the signature text
 * and an install state. Nothing makes the package unique, so one package can have several rows.
 * create() inserts a row, while update(), delete() and refresh() address it by m_id with a where
 * clause of "_id = ?".
 */
package com.pelvaro.mdx.agent.subsystem.database.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.mdx.agent.subsystem.database.BaseDao;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

public class MobileAppInstalledSignatures extends BaseDao {
	
	public static final String TABLE_NAME                 = "MobileInstalledAppSignatures";
	public static final String COLUMN_MAM_PACKAGE         = "appPackageName";
	public static final String COLUMN_MAM_SIGNATURE_HASH  = "SignatureHash";
	public static final String COLUMN_MAM_SIGNATURE       = "Signature";
	public static final String COLUMN_INSTALL_STATE		  = "State";
	public static final String ID                         = "_id";
	
	/**
	 * These are the values for the State column. Because a Java int field starts at 0, a new
	 * instance that never sets m_state is written as STATE_INSTALLED.
	 */
	public static final int STATE_INSTALLED 				= 0;
	public static final int STATE_NOT_INSTALLED 			= 1;
	
	//Table that associates the SignatureHash with the package name
	public static final String CREATE_MAM_INSTALLED_SIGNATURES_TABLE = "create table if not exists " + TABLE_NAME + "(" +
			ID + " integer primary key," + 
			COLUMN_MAM_PACKAGE + " text, " +
			COLUMN_MAM_SIGNATURE_HASH + " integer, " +
			COLUMN_MAM_SIGNATURE + " text," +
			COLUMN_INSTALL_STATE + " integer" +
			");";
	
	/**
	 * _id is left out of the projection because refresh() selects by it and does not reload m_id.
	 */
	static String[] columns = { COLUMN_MAM_PACKAGE, COLUMN_MAM_SIGNATURE_HASH, COLUMN_MAM_SIGNATURE, COLUMN_INSTALL_STATE};

	/**
	 * A two-column subset, package and hash, that omits the signature text and the state.
	 */
	public static String[] loggable_columns = { COLUMN_MAM_PACKAGE, COLUMN_MAM_SIGNATURE_HASH};
	
	public String m_appPackageName;
	public int    m_signatureHash;
	public String m_signature;
	public int    m_state;
	public int	  m_id;

	
	public MobileAppInstalledSignatures(MASSAndroidDatabaseHelper databaseHelper) {
		super(databaseHelper);
	}

	private ContentValues getContentValues() {
		
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_MAM_PACKAGE, m_appPackageName);
		contentValues.put(COLUMN_MAM_SIGNATURE_HASH, m_signatureHash);
		contentValues.put(COLUMN_MAM_SIGNATURE, m_signature);
		contentValues.put(COLUMN_INSTALL_STATE, m_state);
		return contentValues;
	}

	@Override
	public long create() {
		ContentValues contentValues = getContentValues();
		// The omitted _id is assigned by SQLite, and that new id comes back as the return value;
		// -1 means the insert failed.
		return m_db.insert(TABLE_NAME, null, contentValues);
	}

	@Override
	public int update() {
		
		ContentValues contentValues = getContentValues();
		// m_id is bound as a string argument to the placeholder, so it must already hold the id
		// that create() returned.
		StringBuilder where = new StringBuilder();
		where.append(ID).append(" = ?");
	
		return m_db.update(TABLE_NAME, contentValues, 
				where.toString(), new String[] { Integer.toString(m_id)});
	}

	@Override
	public int delete() {
		StringBuilder where = new StringBuilder();
		where.append(ID).append(" = ?");
		return m_db.delete(TABLE_NAME, where.toString(), new String[] { Integer.toString(m_id)});
	}

	@Override
	public void refresh() {
		StringBuilder where = new StringBuilder();
		where.append(ID).append(" = ?");
		
		Cursor cursor = m_db.query(TABLE_NAME, 
				columns,
				where.toString(), 
				new String[] { Integer.toString(m_id)}, 
				null, null, null);
		
		// If the id matches no row, the fields keep their previous values.
		if (cursor.moveToFirst()) {
			m_appPackageName = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_PACKAGE));
			m_signatureHash = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_SIGNATURE_HASH));
			m_signature = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_SIGNATURE));
			m_state = cursor.getInt(cursor.getColumnIndex(COLUMN_INSTALL_STATE));
		}
		
		cursor.close();

	}
}
