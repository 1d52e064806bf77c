/*
 * Keeps one shared SQLiteOpenHelper for the agent's MASS.db, reference-counted so that every
 * getHelper call must be balanced by a close before the connection really closes. On first
 * creation it builds every table and then moves rows out of the agent's older database, dropping
 * the old tables as it goes. On a version bump it re-runs the idempotent create statements and
 * adds the columns that older schemas lack. onDeleteProfile clears per-profile data by calling
 * each table helper in turn.
 */
package com.pelvaro.mdx.agent.subsystem.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.database.dao.Dictionary;
import com.pelvaro.mdx.agent.subsystem.database.dao.DictionaryNotification;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MAMInteractionsTableHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXSpecialDictionary;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MamAppInstallHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppClipboardHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppInstalledSignaturesHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MobileAppManagementHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class MASSAndroidDatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "MASS.db";

    /**
     * Set only when the singleton is first built; onCreateDatabase reads it to find the agent's
     * older database.
     */
    private static Context mContext;
    private static final Logger m_logger = Logger.getLogger(MASSAndroidDatabaseHelper.class);
    private static final Object m_lock = new Object();
    /**
     * Counts open users of m_instance; changed only under m_lock, alongside the null checks on
     * m_instance.
     */
    private static final AtomicInteger m_usageCounter = new AtomicInteger(0);
    private static MASSAndroidDatabaseHelper m_instance = null;
    private static final String MOBILE_APP_SIGNATURES_TABLE_NAME = "MobileAppSignatures";

    private final static int DATABASE_VERSION_CASABLANCA = 1;
    private final static int DATABASE_VERSION_DIEHARD = 3;
    private final static int DATABASE_VERSION_CSP42 = 4;
    /**
     * Passed to SQLiteOpenHelper; a database stored with a lower version makes the framework call
     * onUpgrade with that stored value as oldVersion.
     */
    private final static int DATABASE_CURRENT_VERSION = DATABASE_VERSION_CSP42;

    /**
     * Builds the instance lazily and counts every call, including the one that creates it. For
     * example, two callers leave the count at 2; the first close drops it to 1 and keeps the
     * database open, and the second drops it to 0.
     */
    public static MASSAndroidDatabaseHelper getHelper(Context context) {
        synchronized(m_lock) {
            if (m_instance == null) {
                m_instance = new MASSAndroidDatabaseHelper(context);
                mContext = context;
            }
            m_usageCounter.incrementAndGet();
            return m_instance;
         }
    }

    /**
     * Closes the underlying database only when the last user releases it, then clears m_instance
     * so the next getHelper builds a new helper.
     */
    public void close() {
        synchronized(m_lock) {
            if (m_usageCounter.decrementAndGet() == 0) {
                super.close();
                m_instance = null;
            }
        }
    }

    /**
     * Always returns the writable handle; SQLiteOpenHelper opens it on first use, which is when
     * onCreate or onUpgrade runs.
     */
    public SQLiteDatabase getDatabase() {
        return this.getWritableDatabase();
    }

    /**
     * Runs inside the first getWritableDatabase call when MASS.db does not exist yet, so mContext
     * is already set by getHelper.
     */
    public void onCreate(SQLiteDatabase database)
    {
        onCreateDatabase(database);
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        m_logger.i("onUpgrade: " + oldVersion + " to " + newVersion);
        onUpgradeDatabase(database, oldVersion, newVersion);
    }

    /**
     * Wipes data across all agent tables and then clears the in-memory dictionary bundles, so
     * cached bundles cannot outlive their rows.
     */
    public void onDeleteProfile(int profileId) {
        SQLiteDatabase db = this.getWritableDatabase();
        
        MAMInteractionsTableHelper.onDeleteProfile(db, profileId);
        MobileAppInstalledSignaturesHelper.onDeleteProfile(db, profileId);
        MobileAppManagementHelper.onDeleteProfile(db, profileId);
        MobileAppClipboardHelper.onDeleteProfile(db, profileId);
        MamAppInstallHelper.onDeleteProfile(db, profileId);
        Dictionary.onDeleteProfile(db, profileId);
        DictionaryNotification.deleteAll(db);
        MDXSpecialDictionary.clearDictionaryBundles();
    }

    private MASSAndroidDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_CURRENT_VERSION);
    }

    /**
     * Every table is recreated with "if not exists" first, so tables introduced after the stored
     * version appear before any column is added. Trace: oldVersion 1 runs both column steps;
     * oldVersion 3 runs only the MAMInteractions step; oldVersion 4 runs neither.
     */
    public static void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL("create table if not exists maminstallertable(mampkgname text primary key, profileId integer, mamapkPath text, mamTmpFilePath text, maminstallState integer, mamPkgGUID text, dsResourceId text,fname text, icon  blob, downloadUrl text, isEnabled integer);");
        database.execSQL("create table if not exists MobileAppClipboard(_id integer primary key, ClipText text, ClipData blob, SecurityGroup text, Timestamp integer)");
        database.execSQL("create table if not exists MobileInstalledAppSignatures(_id integer primary key,appPackageName text, SignatureHash integer, Signature text,State integer);");
        database.execSQL("create table if not exists MobileAppManagement(appPackageName text primary key, packageID text, profileID integer, policies text, policyTime integer, SignatureHash integer, Signature text, UpdateAvailTime integer,LockedReason integer,LastCheckTime integer,LastAppLaunchTime integer,AppState integer,dsResourceId text,fname text, icon  blob, downloadUrl text, logLevel integer, logTargets integer, logClear integer, logReset integer, logUseWorxMail integer );");
        database.execSQL("create table if not exists MAMInteractions(_id integer primary key, profileId integer, last integer, signedOff integer default 0); ");
        database.execSQL(Dictionary.CREATE_TABLE);
        database.execSQL("create table if not exists DictionaryNotifications(package text, name text, secgroup text, primary key (package, name)); ");

        // Databases older than version 3 lack maminstallertable.isEnabled.
        if (oldVersion < DATABASE_VERSION_DIEHARD) {
            addNewColumnsToInstallTable(database);
        }

        // Databases older than version 4 lack MAMInteractions.signedOff.
        if (oldVersion < DATABASE_VERSION_CSP42) {
            addNewColumnsToMAMInteractionsTable(database);
        }
    }

    /**
     * Creates the full schema, then copies data from the agent's older database when one is
     * returned.
     */
    public static void onCreateDatabase(SQLiteDatabase database) {
        m_logger.i("createDatabase");

        database.execSQL("create table if not exists maminstallertable(mampkgname text primary key, profileId integer, mamapkPath text, mamTmpFilePath text, maminstallState integer, mamPkgGUID text, dsResourceId text,fname text, icon  blob, downloadUrl text, isEnabled integer);");
        database.execSQL("create table if not exists MobileAppClipboard(_id integer primary key, ClipText text, ClipData blob, SecurityGroup text, Timestamp integer)");
        database.execSQL("create table if not exists MobileInstalledAppSignatures(_id integer primary key,appPackageName text, SignatureHash integer, Signature text,State integer);");
        database.execSQL("create table if not exists MobileAppManagement(appPackageName text primary key, packageID text, profileID integer, policies text, policyTime integer, SignatureHash integer, Signature text, UpdateAvailTime integer,LockedReason integer,LastCheckTime integer,LastAppLaunchTime integer,AppState integer,dsResourceId text,fname text, icon  blob, downloadUrl text, logLevel integer, logTargets integer, logClear integer, logReset integer, logUseWorxMail integer );");
        database.execSQL("create table if not exists MAMInteractions(_id integer primary key, profileId integer, last integer, signedOff integer default 0); ");
        database.execSQL(Dictionary.CREATE_TABLE);
        database.execSQL("create table if not exists DictionaryNotifications(package text, name text, secgroup text, primary key (package, name)); ");

        // Relies on mContext, which getHelper assigns before any caller can open the database and
        // trigger this method.
        SQLiteDatabase oldDatabase = MDXAgent.agent.getSQLiteDatabase(mContext);
        if (oldDatabase != null)
        {
            String[] tables = {
                "maminstallertable",
                "MobileAppClipboard",
                "MobileInstalledAppSignatures",
                "MobileAppManagement",
                "MAMInteractions",
            };

            // migrate data from the agent's old tables, then drop them
            for (String table : tables) {
                // Each table is dropped right after its copy, even when some rows failed to
                // insert; those failures are only logged.
                migrateData(database, oldDatabase, table);
                oldDatabase.execSQL("DROP TABLE IF EXISTS " + table);
            }

            // This table is dropped without any migration of its rows.
            oldDatabase.execSQL("DROP TABLE IF EXISTS " + MOBILE_APP_SIGNATURES_TABLE_NAME);
        }
    }

    /**
     * Copies every row of tableName from oldDb into the same-named table in newDb, doing nothing
     * when the old table is absent.
     */
    private static void migrateData(SQLiteDatabase newDb, SQLiteDatabase oldDb, String tableName)
    {
        // Checks sqlite_master first, because querying a table that does not exist would throw.
        String checkTableSql = "SELECT COUNT(*) FROM sqlite_master WHERE type=? AND name=?";
        Cursor cursor = oldDb.rawQuery(checkTableSql, new String[] { "table", tableName });
        if (cursor.moveToFirst() && cursor.getInt(0) > 0)
        {
            int counter = 0;

            Cursor oldTableCursor = oldDb.query(tableName, null, null, null, null, null, null);

            while (oldTableCursor.moveToNext())
            {
                ContentValues values = new ContentValues();
                cursorRowToContentValues(oldTableCursor, values);
 
                // Rows from the old table have no State column, so each one gets 0 before
                // insertion.
                if (tableName.equals("MobileInstalledAppSignatures"))
                {
                    // add new column
                    values.put("State", 0);
                }

                // insert returns -1 on failure, such as a primary-key clash; the row is logged and
                // the loop continues with the next one.
                if (newDb.insert(tableName, null, values) < 0)
                {
                    m_logger.e("Failed to insert row into " + tableName + ": " + DatabaseUtils.dumpCurrentRowToString(oldTableCursor));
                }
                else
                {
                    counter++;
                }
            }

            m_logger.i("Migrated " + counter + " rows from " + tableName);

            oldTableCursor.close();

        }
        cursor.close();
    }

    /**
     * Copies the cursor's current row into values, keyed by column name and typed per cell. Only
     * AbstractWindowedCursor instances are handled; any other cursor leaves values unchanged.
     */
    public static void cursorRowToContentValues(Cursor cursor, ContentValues values) 
    {
       AbstractWindowedCursor windowedCursor = null;
       if (cursor instanceof AbstractWindowedCursor) 
       {
           windowedCursor = (AbstractWindowedCursor) cursor;
       }

       String[] columns = cursor.getColumnNames();
       int length = columns.length;

       if (windowedCursor != null) 
       {
           for (int i = 0; i < length; i++) 
           {

                // Reads the type of this cell, not of the column, so each row can map one column
                // to a different type.
                int columnType = windowedCursor.getType(i);

                if (columnType == Cursor.FIELD_TYPE_BLOB) {
                    byte[] value = cursor.getBlob(i);
                    if (value == null)
                        values.putNull(columns[i]);
                    else
                        values.put(columns[i], value);
                } else if (columnType == Cursor.FIELD_TYPE_STRING) {
                    String value = cursor.getString(i);
                    if (value == null)
                        values.putNull(columns[i]);
                    else
                        values.put(columns[i], value);
                } else if (columnType == Cursor.FIELD_TYPE_NULL) {
                    values.putNull(columns[i]);
                } else if (columnType == Cursor.FIELD_TYPE_FLOAT) {
                    values.put(columns[i], cursor.getDouble(i));
                } else {
                    long value = cursor.getLong(i);
                    values.put(columns[i], value);
                }
            }
       }
    }

    /**
     * Adds the column only when the cursor's column list lacks it, so a rerun does not repeat the
     * ALTER, which SQLite rejects for an existing column.
     */
    private static void addNewColumnToTable(SQLiteDatabase database, Cursor existingCursor, String tableName, String columName, String type)
    {
        int index = existingCursor.getColumnIndex(columName);
        if (index == -1) {
            database.execSQL("ALTER TABLE " + tableName + " ADD " + columName + " " + type);
        }
    }

    private static void addNewColumnsToInstallTable(SQLiteDatabase database) 
    {
        // Only the column names of this cursor are used; no rows are read.
        Cursor cursor = database.query("maminstallertable", null, null, null, null, null, null);  
        addNewColumnToTable(database, cursor, "maminstallertable", "isEnabled", "integer");
        cursor.close();
    }

    private static void addNewColumnsToMAMInteractionsTable(SQLiteDatabase database)
    {
        Cursor cursor = database.query("MAMInteractions", null, null, null, null, null, null);
        addNewColumnToTable(database, cursor, "MAMInteractions", "signedOff", "integer default 0");
        cursor.close();
    }
}
