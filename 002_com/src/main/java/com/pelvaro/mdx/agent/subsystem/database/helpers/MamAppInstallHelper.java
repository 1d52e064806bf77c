/*
 * Reads and writes rows of maminstallertable, keyed by package name, that track an app install:
 * its state, temporary download file, apk path and app metadata. updateOrInsertMAMInstallerPackage
 * first tries an update and inserts only when no row matched. Lookups of rows in state 3 feed
 * getInstallingAppTable, isAppInstalling and getMDXApplication, which turns a row back into an
 * MDXApplication. cleanupEntries deletes the files named by each matching row before removing the
 * rows.
 */
package com.pelvaro.mdx.agent.subsystem.database.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.interfaces.MDXApplication;
import com.pelvaro.mdx.agent.subsystem.MAMDBHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.MAMInstallTable;

public class MamAppInstallHelper {
	
	private static final Logger m_logger = Logger.getLogger(MamAppInstallHelper.class);

	/**
	 * A null temporary path or apk path leaves that column unchanged, while the state is always
	 * written. The return value is the number of rows updated, which is 0 when no row has this
	 * package name.
	 */
	public static long updateInstallingAppState(SQLiteDatabase database, String pkgName, String tmpFilePath, int state,
			String apkPath) {

		ContentValues values = new ContentValues();
		if(tmpFilePath != null)
			values.put("mamTmpFilePath", tmpFilePath);
		values.put("maminstallState", state);
		if(apkPath != null)
			values.put("mamapkPath", apkPath);
		long status = 0 ;

		// endTransaction sits in the finally block. If an exception skips
		// setTransactionSuccessful, the change is rolled back instead of committed.
		try {
			database.beginTransaction();
			status = database.update("maminstallertable", values, "mampkgname = ?",
					new String[] { pkgName });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();}
		return status;
	}
	

	

	public static void deleteAppMAMInstallerEntry(SQLiteDatabase database, String pkgName) {
		try {
			database.beginTransaction();
			database.delete("maminstallertable", "mampkgname = ?", new String[] { pkgName });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();

		}
	}

	public static long updateOrInsertMAMInstallerPackage(SQLiteDatabase database, MDXApplication mdxApp, int state) {
		
		long id = updateMAMInstallerPackage(database, mdxApp, state);
		// The update returns a row count, so 0 means no row existed for the package. The insert
		// then returns the new row id, or -1 on failure. The result is therefore a count on one
		// path and a row id on the other.
		if(id == 0)
			id = MamAppInstallHelper.insertMAMInstallerPackage(database, mdxApp, state);
		
		return id;

	}

	/**
	 * Runs outside any transaction. The icon is set to null explicitly when absent.
	 */
	public static long insertMAMInstallerPackage(SQLiteDatabase database, MDXApplication mdxApp, int state) {

		ContentValues values = new ContentValues();
		values.put("profileId", mdxApp.profileId);
		values.put("mampkgname", mdxApp.pkgName);
		values.put("mamPkgGUID", mdxApp.pkgId);
		values.put("maminstallState", state);
		values.put("dsResourceId", mdxApp.resourceId);
		values.put("fname", mdxApp.fName);
		values.put("downloadUrl", mdxApp.downloadUrl);
		values.put("isEnabled", mdxApp.isEnabled);
		if(mdxApp.icon == null)
			values.putNull("icon");
		else
			values.put("icon", mdxApp.icon);

		return database.insert("maminstallertable", null, values);
	}

	/**
	 * Unlike updateInstallingAppState, this overwrites every metadata column. A null icon clears a
	 * stored icon rather than keeping it.
	 */
	public static long updateMAMInstallerPackage(SQLiteDatabase database, MDXApplication mdxApp, int state) {
		long id = 0;

		try {
			database.beginTransaction();
			ContentValues values = new ContentValues();

			values.put("mampkgname", mdxApp.pkgName);
			values.put("fname", mdxApp.fName);
			values.put("downloadUrl", mdxApp.downloadUrl);
			values.put("profileId", mdxApp.profileId);
			values.put("mamPkgGUID", mdxApp.pkgId);
			values.put("maminstallState", state);
			values.put("dsResourceId", mdxApp.resourceId);
			values.put("isEnabled", mdxApp.isEnabled);
			if(mdxApp.icon != null)
				values.put("icon", mdxApp.icon);
			else
				values.putNull("icon");

			id = database.update("maminstallertable", values, 
					"mampkgname= ?", new String[] { mdxApp.pkgName });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}

		return id;
	}

	
	public static void cleanupEntries(SQLiteDatabase database, String pkgName)
	{
		// The paths are read before the rows are deleted, because the delete removes the only
		// record of which files belong to the package.
		Cursor cursor = database.query("maminstallertable", null,
				"mampkgname = ?", new String[]{pkgName}, null, null, null);
		
		while(cursor.moveToNext())
		{
			MAMDBHelper.deleteFiles(cursor.getString(cursor.getColumnIndex("mamTmpFilePath")), 
					cursor.getString(cursor.getColumnIndex("mamapkPath")));
		}
		cursor.close();
		MamAppInstallHelper.deleteAppMAMInstallerEntry(database, pkgName);
	}

	public static void onDeleteProfile(SQLiteDatabase database, int profileId) {
		// The int profile id is turned into a string because selection arguments are strings.
		database.delete("maminstallertable", "profileId = ?",
				new String[] { Long.toString(profileId) });
	}

	
	
	// Cursor over the entries of a package that are in the installing state (3)
	private static Cursor getMAMCursorInstalling(SQLiteDatabase database, String pkgName ) 
	{
        String whereClause = "maminstallState = ?"
        		+ " AND " + "mampkgname = ?";
        
		return database.query("maminstallertable", null, whereClause, new String[] {
				String.valueOf(3),  pkgName  }, null, null, null);
	}

	public static MAMInstallTable getInstallingAppTable(Context context, SQLiteDatabase database, String pkgName)
	{
		// The package name is trimmed before the lookup. Only the first matching row is used, and
		// the result is null when no row for the package is in state 3.
		Cursor installingCursor = MamAppInstallHelper.getMAMCursorInstalling(database, pkgName.trim());
		MAMInstallTable table = null; 

		if (installingCursor.moveToFirst()) {
			table = MAMInstallTable.createFromCursor(context, installingCursor);
		}
		installingCursor.close();
		return table;
	}

	public static boolean isAppInstalling(SQLiteDatabase database, String pkgName) {
		Cursor installingCursor = getMAMCursorInstalling(database, pkgName);
		boolean installing = installingCursor.getCount() > 0;
		installingCursor.close();
		return installing;
	}


	/**
	 * Returns null when the package has no row in state 3. Otherwise it copies each stored field
	 * into a new MDXApplication.
	 */
	public static MDXApplication getMDXApplication(Context context, SQLiteDatabase database, String pkgName) 
	{
		MDXApplication app = null;
		MAMInstallTable table = MamAppInstallHelper.getInstallingAppTable(context, database, pkgName);
		
		if (table != null) {
			app = new MDXApplication();
			app.fName = table.m_fname;
			app.downloadUrl = table.m_downloadUrl;
			app.resourceId = table.m_dsResourceId;
			app.icon = table.m_icon;
			app.profileId = table.m_profileId;
			app.pkgName = table.m_mampkgname;
			app.pkgId = table.m_mamPkgGUID;
			app.isEnabled = table.m_isEnabled;
		}

		return app;
	}	
	

}
