/*
 * Maps one row of a SQLite table onto public fields and writes them back. Each row holds a profile
 * id and a text key/value pair. getContentValues builds the column map that create and update use.
 * update, delete and the no-argument refresh find the row by m_id, so m_id must hold the row's id
 * before they are called. Reading from a Cursor fills every field, m_id included.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

public class OfflinePasswordDetail extends BaseDao
{
    public static final String TABLE_NAME = "OfflinePasswordTable";
    public static final String COLUMN_OFFLINE_UNIQUE_KEY_ID = "_id";
    public static final String COLUMN_OFFLINE_UNIQUE_KEY_PROFILE_ID = "ProfileId";
    public static final String COLUMN_OFFLINE_UNIQUE_KEY = "Key";
    public static final String COLUMN_OFFLINE_UNIQUE_KEY_VALUE = "Value";
    /**
     * The _id column is an integer primary key, so SQLite picks its value when an insert leaves it
     * out, as getContentValues does.
     */
    public static final String CREATE_OFFLINE_PASSWORD_TABLE = "create table if not exists " + TABLE_NAME +
            "(" +
            COLUMN_OFFLINE_UNIQUE_KEY_ID + " integer primary key,"
            + COLUMN_OFFLINE_UNIQUE_KEY_PROFILE_ID + " integer, "
            + COLUMN_OFFLINE_UNIQUE_KEY + " text, "
            + COLUMN_OFFLINE_UNIQUE_KEY_VALUE + " text) ";
    public int m_id;
    public int m_profileId;
    public String m_key;
    public String m_value;

    /**
     * Columns fetched by refresh's query; refresh(Cursor) finds each one by name, so their order
     * here does not matter.
     */
    static String[] columns =
            {
                    COLUMN_OFFLINE_UNIQUE_KEY_ID,
                    COLUMN_OFFLINE_UNIQUE_KEY_PROFILE_ID,
                    COLUMN_OFFLINE_UNIQUE_KEY,
                    COLUMN_OFFLINE_UNIQUE_KEY_VALUE
            };

    public OfflinePasswordDetail(AndroidDatabaseHelper aAndroidDatabaseHelper)
    {
        super(aAndroidDatabaseHelper);
    }

    public OfflinePasswordDetail(AndroidDatabaseHelper aAndroidDatabaseHelper, Cursor aCursor)
    {
        super(aAndroidDatabaseHelper);
        // The cursor must already sit on a row, because fields are read from its current position.
        refresh(aCursor);
    }

    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_OFFLINE_UNIQUE_KEY_PROFILE_ID, this.m_profileId);
        values.put(COLUMN_OFFLINE_UNIQUE_KEY, this.m_key);
        values.put(COLUMN_OFFLINE_UNIQUE_KEY_VALUE, this.m_value);
        return values;
    }

    @Override
    public long create()
    {
        ContentValues values = getContentValues();
        // SQLiteDatabase.insert returns the new row id, or -1 on failure; m_id is not set from
        // this result.
        return m_db.insert(TABLE_NAME, null, values);
    }

    @Override
    public int update() {
        ContentValues values = getContentValues();
        // Returns the number of rows changed, which is 0 when no row has this m_id.
        return m_db.update(TABLE_NAME, values, COLUMN_OFFLINE_UNIQUE_KEY_ID + " = ?", new String[]{Integer.toString(this.m_id)});
    }

    @Override
    public int delete() {
        return m_db.delete(TABLE_NAME, COLUMN_OFFLINE_UNIQUE_KEY_ID + " = ?", new String[]{Integer.toString(this.m_id)});
    }

    @Override
    public void refresh() {
        Cursor cursor = m_db.query(TABLE_NAME, columns, COLUMN_OFFLINE_UNIQUE_KEY_ID + " = ?", new String[]{Integer.toString(this.m_id)}, null, null, null);

        // When no row matches m_id, every field keeps its previous value.
        if (cursor.moveToFirst() == true) {
            refresh(cursor);
        }
        cursor.close();
    }

    private void refresh(Cursor aCursor)
    {
        // Cursor.getInt yields 0 for a null integer column, so a missing ProfileId reads as 0.
        this.m_id        = aCursor.getInt(aCursor.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY_ID));
        this.m_profileId = aCursor.getInt(aCursor.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY_PROFILE_ID));
        this.m_key       = aCursor.getString(aCursor.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY));
        this.m_value       = aCursor.getString(aCursor.getColumnIndex(COLUMN_OFFLINE_UNIQUE_KEY_VALUE));
    }
}
