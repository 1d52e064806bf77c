package com.pelvaro.work.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * A row of one table of the profile database (ProfileDatabase.db): each DAO writes, reads back and
 * removes its own row through the helper's writable database.
 */
public abstract class BaseDao
{
	public static final int INVALID_ROW_ID = -1;

	protected SQLiteDatabase m_db = null;

	public BaseDao(AndroidDatabaseHelper dbHelper)
	{
		m_db = dbHelper.getWritableDatabase();
	}

	protected abstract long create();
	protected abstract int update();
	protected abstract int delete();
	protected abstract void refresh();
}
