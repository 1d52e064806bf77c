/*
 * Opens the local "xmhl" SQLite database that backs SecureProvider and creates its single storage
 * table the first time the database is created. Version is fixed at 1 and onUpgrade is left empty.
 */
package com.pelvaro.xmhl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * XMHL provider database helper
 *
 */
public class SecureDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "XMHL:SecureDatabaseHelper";

	private static final String DATABASE_NAME = "xmhl";
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_NAME = "storage";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_DATA = "data";

	/**
	 * type is the primary key, so each type value holds at most one blob row, and "if not exists"
	 * keeps creation harmless when the table is already there.
	 */
	private static final String CREATE_TABLE = String.format("create table if not exists %s ( %s int primary key, %s blob )", TABLE_NAME, COLUMN_TYPE, COLUMN_DATA);

	public SecureDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//no op
	}

}
