/*
 * Maps rows keyed by vault name to a profile id and three byte arrays stored as blobs. The table
 * has no id column, so update, delete and refresh all pick rows by m_vaultName, which has to be
 * set before any of them is called. The write and read methods are protected, so they are reached
 * only from this package or from subclasses.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

/*
 * SQLite table to store the Mobile Offline Keys
 */
public class MobileOfflineKeys extends BaseDao
{
    public static final String TABLE_NAME                  = "MobileOfflineKeys";
    public static final String COLUMN_PROFILE_ID           = "profileID";
    public static final String COLUMN_VAULT_NAME           = "vaultName";
    public static final String COLUMN_APP_HIDDEN_KEY1      = "Secret1";
    public static final String COLUMN_APP_HIDDEN_KEY2      = "Secret2";
    public static final String COLUMN_APP_GENERAL_HIDDEN_KEY = "GeneralSecret";

    public static final String CREATE_TABLE = "create table if not exists " + TABLE_NAME + "(" +
            COLUMN_PROFILE_ID + " integer, " +
            COLUMN_VAULT_NAME + " text, " +
            COLUMN_APP_HIDDEN_KEY1 + " blob, " +
            COLUMN_APP_HIDDEN_KEY2 + " blob, " +
            COLUMN_APP_GENERAL_HIDDEN_KEY + " blob);";

    public int      m_profileId;
    public String   m_vaultName;
    public byte[]   m_secret1;
    public byte[]   m_secret2;
    public byte[]   m_generalSecret;

    /**
     * The vault name is listed for queries, but refresh does not read it back because it is
     * already the lookup key.
     */
    static String[] columns =
            {
                    COLUMN_VAULT_NAME,
                    COLUMN_PROFILE_ID,
                    COLUMN_APP_HIDDEN_KEY1,
                    COLUMN_APP_HIDDEN_KEY2,
                    COLUMN_APP_GENERAL_HIDDEN_KEY,
            };

    /**
     * Constructor.
     */
    public MobileOfflineKeys(AndroidDatabaseHelper databaseHelper) {
        super(databaseHelper);
    }

    private ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILE_ID, m_profileId);
        values.put(COLUMN_VAULT_NAME, m_vaultName);
        values.put(COLUMN_APP_HIDDEN_KEY1, m_secret1);
        values.put(COLUMN_APP_HIDDEN_KEY2, m_secret2);
        values.put(COLUMN_APP_GENERAL_HIDDEN_KEY, m_generalSecret);

        return values;
    }

    @Override
    protected long create()
    {
        ContentValues values = getContentValues();
        // Nothing here checks for an existing row with the same vault name, so calling create
        // twice adds two rows; update and delete then act on each of them, and refresh reads the
        // first.
        return this.m_db.insert(TABLE_NAME, null, values);
    }

    @Override
    protected int update() {
        ContentValues values = getContentValues();
        return m_db.update(TABLE_NAME, values, COLUMN_VAULT_NAME + " = ?", new String[]{m_vaultName});
    }

    @Override
    protected int delete() {
        return m_db.delete(TABLE_NAME, COLUMN_VAULT_NAME + " = ?", new String[]{m_vaultName});
    }

    @Override
    protected void refresh() {
        Cursor cursor = m_db.query(TABLE_NAME, columns, COLUMN_VAULT_NAME + " = ?", new String[]{m_vaultName}, null, null, null);
        // If no row matches, the profile id and byte arrays keep their previous values; the cursor
        // is closed either way.
        if (cursor.moveToFirst() == true) {
            m_profileId = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_ID));
            m_secret1 = cursor.getBlob(cursor.getColumnIndex(COLUMN_APP_HIDDEN_KEY1));
            m_secret2 = cursor.getBlob(cursor.getColumnIndex(COLUMN_APP_HIDDEN_KEY2));
            m_generalSecret = cursor.getBlob(cursor.getColumnIndex(COLUMN_APP_GENERAL_HIDDEN_KEY));
        }
        cursor.close();
    }
}
