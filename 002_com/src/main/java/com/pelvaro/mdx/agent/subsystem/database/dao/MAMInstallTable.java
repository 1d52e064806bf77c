/*
 * Maps one row of the installer table, keyed by package name, to public fields describing an app's
 * download and install progress. The row holds file paths, ids, a friendly name, an icon blob, a
 * download URL and an enabled flag. getContentValues copies all eleven fields into columns.
 * create() inserts that row, while update(), delete() and refresh() locate it by m_mampkgname, so
 * that field must be set before any of them. createFromCursor and refreshFromCursor build or fill
 * an instance from a query row the caller has already positioned.
 */
package com.pelvaro.mdx.agent.subsystem.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelvaro.mdx.agent.subsystem.database.BaseDao;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;

public class MAMInstallTable extends BaseDao {
	
	public static final String TABLE_NAME = "maminstallertable";
	
	/**
	 * These are the values for m_maminstallState, rising in step order: 0 default, 1 downloading,
	 * 2 downloaded, 3 installing, 4 installed.
	 */
	public static final int MAM_APP_DEFAULT      = 0;
	public static final int MAM_APP_DOWNLOADING  = 1;
	public static final int MAM_APP_DOWNLOADED   = 2;
	public static final int MAM_APP_INSTALLING   = 3;
	public static final int MAM_APP_INSTALLED    = 4;
	
	public static final String COLUMN_PROFILE_ID                    = "profileId";
	public static final String COLUMN_MAM_INSTALLER_APKNAME         = "mamapkPath";
	public static final String COLUMN_MAM_INSTALLER_TMPFILEPATH     = "mamTmpFilePath";
	public static final String COLUMN_MAM_INSTALLER_PACKAGE         = "mampkgname";
	public static final String COLUMN_MAM_INSTALLER_INSTALLSTATE    = "maminstallState";
	public static final String COLUMN_MAM_INSTALLER_PKGID           = "mamPkgGUID";
	public static final String COLUMN_MAM_INSTALLER_DS_RESOURCEID   = "dsResourceId";
	public static final String COLUMN_MAM_INSTALLER_FNAME           = "fname";
	public static final String COLUMN_MAM_INSTALLER_ICON            = "icon";
	public static final String COLUMN_MAM_INSTALLER_DOWNLOAD_URL    = "downloadUrl";
	public static final String COLUMN_MAM_IS_ENABLED	            = "isEnabled";
	
	/**
	 * The package name is the primary key, so inserting a package that already has a row fails and
	 * create() returns -1; existing rows must go through update().
	 */
	public static final String CREATE_MAM_INSTALLER_TABLE = "create table if not exists "
			+ TABLE_NAME
			+ "("
			+ COLUMN_MAM_INSTALLER_PACKAGE + " text primary key, "
			+ COLUMN_PROFILE_ID + " integer, "
			+ COLUMN_MAM_INSTALLER_APKNAME + " text, "
			+ COLUMN_MAM_INSTALLER_TMPFILEPATH + " text, "
			+ COLUMN_MAM_INSTALLER_INSTALLSTATE + " integer, "
			+ COLUMN_MAM_INSTALLER_PKGID + " text, "
			+ COLUMN_MAM_INSTALLER_DS_RESOURCEID + " text,"
			+ COLUMN_MAM_INSTALLER_FNAME + " text, "
			+ COLUMN_MAM_INSTALLER_ICON + "  blob, "
			+ COLUMN_MAM_INSTALLER_DOWNLOAD_URL + " text, "
			+ COLUMN_MAM_IS_ENABLED + " integer"
			+ ");";
	
	/**
	 * Projection used by refresh(); the order does not matter because refreshFromCursor looks each
	 * column up by name.
	 */
	static String[] columns = { COLUMN_MAM_INSTALLER_PACKAGE, COLUMN_PROFILE_ID, COLUMN_MAM_INSTALLER_APKNAME, COLUMN_MAM_INSTALLER_TMPFILEPATH,
			                    COLUMN_MAM_INSTALLER_INSTALLSTATE, COLUMN_MAM_INSTALLER_PKGID, COLUMN_MAM_INSTALLER_DS_RESOURCEID,
			                    COLUMN_MAM_INSTALLER_FNAME, COLUMN_MAM_INSTALLER_ICON, COLUMN_MAM_INSTALLER_DOWNLOAD_URL, COLUMN_MAM_IS_ENABLED};
	
	public String m_mampkgname; // fqdn
	public int m_profileId;
	public String m_mamapkPath; // name of file
	public String m_mamTmpFilePath; // complete path of temporary apk file

	// states: before downloading, after downloading, before installing, after
	// installing
	public int m_maminstallState;
	public String m_mamPkgGUID;
	public String m_dsResourceId;
	public String m_fname; // friendly name
	public byte[] m_icon;
	public String m_downloadUrl;
	public int m_isEnabled;
	
	public MAMInstallTable(MASSAndroidDatabaseHelper databaseHelper) {
		super(databaseHelper);
	}
	
	/**
	 * Includes the key column, so update() also writes the package name back unchanged.
	 */
	public ContentValues getContentValues() {

		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_MAM_INSTALLER_PACKAGE, m_mampkgname);
		contentValues.put(COLUMN_PROFILE_ID, m_profileId);
		contentValues.put(COLUMN_MAM_INSTALLER_APKNAME, m_mamapkPath);
		contentValues.put(COLUMN_MAM_INSTALLER_TMPFILEPATH, m_mamTmpFilePath);
		contentValues.put(COLUMN_MAM_INSTALLER_INSTALLSTATE, m_maminstallState);
		contentValues.put(COLUMN_MAM_INSTALLER_PKGID, m_mamPkgGUID);
		contentValues.put(COLUMN_MAM_INSTALLER_DS_RESOURCEID, m_dsResourceId);
		contentValues.put(COLUMN_MAM_INSTALLER_FNAME, m_fname);
		contentValues.put(COLUMN_MAM_INSTALLER_ICON, m_icon);
		contentValues.put(COLUMN_MAM_INSTALLER_DOWNLOAD_URL, m_downloadUrl);
		contentValues.put(COLUMN_MAM_IS_ENABLED, m_isEnabled);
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
		// Returns the number of rows changed, which is 0 when no row exists for this package.
		return m_db.update(TABLE_NAME, contentValues, COLUMN_MAM_INSTALLER_PACKAGE
				+ " = ?", new String[] { m_mampkgname });
	}

	@Override
	public int delete() {
		return m_db.delete(TABLE_NAME, COLUMN_MAM_INSTALLER_PACKAGE + " = ?",
				new String[] { m_mampkgname });
	}

	@Override
	public void refresh() {
		Cursor cursor = m_db.query(TABLE_NAME, columns,
				MAMInstallTable.COLUMN_MAM_INSTALLER_PACKAGE + " = ?",
				new String[] { m_mampkgname }, null, null, null);

		// When no row matches, the fields keep their current values.
		if (cursor.moveToFirst()) {
			refreshFromCursor(cursor);
		}

		cursor.close();
	}
	
	/**
	 * Reads the cursor's current row, so the caller must position it first. Every column in
	 * columns must be in the projection, otherwise getColumnIndex returns -1 for the missing one.
	 */
	public void refreshFromCursor(Cursor cursor) {
		m_mampkgname = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_PACKAGE));
		m_profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_ID));
		m_mamapkPath = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_APKNAME));
		m_mamTmpFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_TMPFILEPATH));
		m_maminstallState = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_INSTALLSTATE));
		m_mamPkgGUID = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_PKGID));
		m_dsResourceId = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_DS_RESOURCEID));
		m_fname = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_FNAME));
		m_icon = cursor.getBlob(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_ICON));
		m_downloadUrl = cursor.getString(cursor.getColumnIndex(COLUMN_MAM_INSTALLER_DOWNLOAD_URL));
		m_isEnabled = cursor.getInt(cursor.getColumnIndex(COLUMN_MAM_IS_ENABLED));
	}
	
	/**
	 * Returns null for a null or closed cursor. It does not move the cursor, so the row read is
	 * whichever one the cursor already points to.
	 */
	public static MAMInstallTable createFromCursor(Context context, Cursor cursor) {
		MAMInstallTable mamApkInstaller = null;

		if ((cursor != null) && (!cursor.isClosed())) {
			MASSAndroidDatabaseHelper db_helper = MASSAndroidDatabaseHelper.getHelper(context);
			mamApkInstaller = new MAMInstallTable(db_helper);
			mamApkInstaller.refreshFromCursor(cursor);
			db_helper.close();
		}
		return mamApkInstaller;
	}

}
