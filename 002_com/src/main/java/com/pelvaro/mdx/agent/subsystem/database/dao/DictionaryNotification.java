/*
 * Records which package has registered for which named dictionary, with a security group, in a
 * SQLite table keyed by package and name, and tells running packages when a dictionary changes. An
 * instance holds one row, and create() upserts it by trying an update first and inserting only
 * when no row matched. The static methods act directly on a given database: they delete one row or
 * all rows, and two senders query matching rows and send an explicit intent to a fixed component
 * in each package. Packages are filtered against MDXAgent.getRunningPkgs, and a null list lets
 * every matched row through.
 */
package com.pelvaro.mdx.agent.subsystem.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.BaseDao;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

import java.util.ArrayList;

public class DictionaryNotification extends BaseDao {

	public static final String TABLE_NAME = "DictionaryNotifications";
	public static final String COLUMN_PACKAGE = "package"; //package
	public static final String COLUMN_NAME = "name"; //name
	public static final String COLUMN_SECGROUP = "secgroup"; //security group
	
	/**
	 * The composite key allows one row per package and dictionary; secgroup is outside the key, so
	 * registering again with another group replaces the stored group.
	 */
	public static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME + "(" + 
			COLUMN_PACKAGE + " text, " + COLUMN_NAME + " text, " + COLUMN_SECGROUP + " text" + ", " + "primary key (" + COLUMN_PACKAGE  + ", " + COLUMN_NAME + ")" + "); ";
	private static Logger m_logger = Logger.getLogger(DictionaryNotification.class);

	public String pkgName;
	public String dictionaryName;
	public String secgroup;
	
	public DictionaryNotification(MASSAndroidDatabaseHelper databaseHelper,
			String pkgName, String secgroup, String dictionaryName) {
		super(databaseHelper);
		this.pkgName = pkgName;
		this.dictionaryName = dictionaryName;
		// A null group is stored as an empty string because SQL "= ?" never matches NULL, and
		// sendNotifications maps a null group the same way before querying.
		if (secgroup == null)
			secgroup = "";
		this.secgroup = secgroup;
	}

	@Override
	protected long create() {

		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_PACKAGE, pkgName);
		contentValues.put(COLUMN_NAME, dictionaryName);
		contentValues.put(COLUMN_SECGROUP, secgroup);

		// update returns the number of rows changed; 0 means no row has this key yet, so the row
		// is inserted. The result is therefore a row count on the update path, or a row id (or -1
		// on failure) from insert.
		long result = m_db.update(TABLE_NAME, contentValues,
				COLUMN_PACKAGE + "= ? AND " + COLUMN_NAME + " = ?", new String[] { pkgName, dictionaryName });
		if (result == 0) {
			result = m_db.insert(TABLE_NAME, null, contentValues);
		}
		m_logger.d("DictionaryNotification create for " + pkgName + ":" + dictionaryName + " = " + result);

		return result;
	}

	@Override
	protected int update() {
		return 0;
	}

	@Override
	protected int delete() {
		// Removes only the row for this instance's package and name and returns the number
		// deleted.
		return m_db.delete(TABLE_NAME, COLUMN_PACKAGE + "=? AND " + COLUMN_NAME + "=?", new String[] { pkgName, dictionaryName });
	}

	@Override
	protected void refresh() {
	}
    
	public static int delete(SQLiteDatabase db, String pkgName, String dictionaryName) {
		return db.delete(TABLE_NAME, COLUMN_PACKAGE + "=? AND " + COLUMN_NAME + "=?", new String[] { pkgName, dictionaryName });
	}

	public static int deleteAll(SQLiteDatabase db) {
		// A null where clause deletes every row.
		return db.delete(TABLE_NAME, null, null);
	}

	public static void sendUserDictionaryNotifications(Context context, SQLiteDatabase db) {

		ArrayList<String> pkgs = MDXAgent.getRunningPkgs(context);
		// Rows are chosen by this fixed name only, whatever their security group.
		String dictionaryName = "MDXUserDictionary";

		Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME + " = ?",
				new String[] { dictionaryName }, null, null, null);

		while (cursor.moveToNext()) {
			String pkgName = cursor.getString(cursor
					.getColumnIndex(COLUMN_PACKAGE));

			// Packages that are not running get nothing here, and unlike sendNotifications this is
			// not logged.
			if ((pkgs == null) || pkgs.contains(pkgName)) {
				Intent i = new Intent();
				i.setClassName(pkgName,
						"com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
				i.setAction("UserChanged");

				try {
					m_logger.d("Sending userchange notification to " + pkgName + " for " + dictionaryName);
					context.startService(i);
				}
				catch (IllegalStateException e)
				{
					// From Android O, startService from the background can throw
					// IllegalStateException; on older releases the exception is swallowed and the
					// package is not notified.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Fall back to a broadcast aimed at this package
						m_logger.d("Sending userchange broadcast to " + pkgName + " for "+dictionaryName);
						context.sendBroadcast(i);
					}
				}
			}
		}
		cursor.close();
	}

	/*
	 * Notifies the running packages registered for the dictionary and security group
	 */
	public static void sendNotifications(Context context, SQLiteDatabase db, String dictionaryName, String securityGroup, int dictionaryUpdateId)
	{
		// Matches the constructor's normalisation so rows stored with a null group are found.
		if (securityGroup == null) {
			securityGroup = "";
		}

		m_logger.d("Dictionary update for " + dictionaryName + ", id = " + dictionaryUpdateId);

		ArrayList<String> pkgs = MDXAgent.getRunningPkgs(context);

		Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME + " = ? AND " + COLUMN_SECGROUP + " = ?", new String[] { dictionaryName, securityGroup }, null, null, null);

		while (cursor.moveToNext()) {
			String pkgName = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE));

			if ((pkgs == null) || pkgs.contains(pkgName)) {

				Intent i = new Intent();
				i.setClassName(pkgName, "com.pelvaro.MAM.Android.ManagedApp.CtxAppManager");
				i.setAction("DictionaryNotice");
				i.putExtra("name", dictionaryName);
				// The receiver gets the dictionary name and the update id under these extra keys.
				i.putExtra("what", dictionaryUpdateId);

				try {
					m_logger.d("Sending dictionary notification to " + pkgName + " for " + dictionaryName + ", id = " + dictionaryUpdateId);
					context.startService(i);
				}
				catch (IllegalStateException e)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						// Fall back to a broadcast aimed at this package
						m_logger.d("Sending dictionary broadcast to " + pkgName + " for " + dictionaryName + ", id = " + dictionaryUpdateId);
						context.sendBroadcast(i);
					}
				}

			}
			else
			{
				m_logger.i(pkgName + " is not running, not sending dictionary notification for " + dictionaryName + ", id = " + dictionaryUpdateId);
			}
		}
		cursor.close();
	}
}
