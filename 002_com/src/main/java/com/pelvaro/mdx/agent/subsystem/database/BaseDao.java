/*
 * Abstract base for data-access objects: each one opens the shared helper's writable database once
 * and then provides create, update, delete and refresh.
 */
package com.pelvaro.mdx.agent.subsystem.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class BaseDao
{
	public static final int INVALID_ROW_ID = -1;

	protected SQLiteDatabase m_db = null;

	public BaseDao(MASSAndroidDatabaseHelper dbHelper)
	{
		m_db = dbHelper.getWritableDatabase();
	}

	protected abstract long create();
	protected abstract int update();
	protected abstract int delete();
	protected abstract void refresh();
}
