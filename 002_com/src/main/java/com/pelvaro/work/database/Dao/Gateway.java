/*
 * Maps one row of the gateways table to public fields, one object per gateway belonging to a
 * profile. Values arrive through initialise, or from a cursor through refresh, refreshFromCursor
 * or the static createFromCursor. They leave through getContentValues for create and update,
 * which, like delete, key on m_id. The cursor helpers read whichever row the cursor currently
 * points at, so a caller can walk a multi-row query and build one Gateway per row.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.work.authmanager.accessgateway.urlrewriter.UrlRewriter;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;

import java.net.MalformedURLException;

public class Gateway extends BaseDao
{
    public static final String TABLE_NAME                  = "GatewaysTable";
    public static final String COLUMN_GATEWAY_ID           = "_id";
    public static final String COLUMN_PROFILE_ID           = "profileId";
    public static final String COLUMN_PROVISIONING_SOURCE  = "ProvisioningSource";
    public static final String COLUMN_GATEWAY_NAME         = "GatewayName";
    public static final String COLUMN_GATEWAY_AUTH         = "GatewayAuth";
    public static final String COLUMN_GATEWAY_EDITION      = "GatewayEdition";
    public static final String COLUMN_GATEWAY_REWRITE_MODE = "GatewayRewriteMode";
    public static final String COLUMN_GATEWAY_ADDRESS      = "GatewayAddress";
    public static final String COLUMN_GATEWAY_TYPE         = "GatewayType";

    public static final String CREATE_GATEWAYS_TABLE = "create table if not exists " + TABLE_NAME + "(" +
                                                       COLUMN_GATEWAY_ID + " integer primary key, " +
                                                       COLUMN_PROFILE_ID + " integer, " +
                                                       COLUMN_PROVISIONING_SOURCE + " integer, " +
                                                       COLUMN_GATEWAY_NAME + " text, " +
                                                       COLUMN_GATEWAY_AUTH + " integer, " +
                                                       COLUMN_GATEWAY_EDITION + " integer, " +
                                                       COLUMN_GATEWAY_REWRITE_MODE + " integer, " +
                                                       COLUMN_GATEWAY_ADDRESS + " text, " +
                                                       COLUMN_GATEWAY_TYPE + " integer);";

    /**
     * Row id and owning profile id both start at -1 in the constructor and stay so until a row is
     * created or loaded.
     */
    public int     m_id;
    public int     m_profileId;
    /**
     * Set only from a cursor; initialise does not assign it, so a new object writes 0 to this
     * column.
     */
    public int     m_provisioningSource;
    public String  m_gatewayName;
    public int     m_gatewayAuth;
    public int     m_gatewayEdition;
    /**
     * Stored as the ordinal of UrlRewriter.UrlRewriteMode, so reordering that enum's constants
     * changes how rows already saved are read back.
     */
    public int     m_gatewayRewriteMode;
    public String  m_gatewayAddress;
    public int     m_gatewayType;

    static String[] columns =
    {
        COLUMN_GATEWAY_ID,
        COLUMN_PROFILE_ID,
        COLUMN_PROVISIONING_SOURCE,
        COLUMN_GATEWAY_NAME,
        COLUMN_GATEWAY_AUTH,
        COLUMN_GATEWAY_EDITION,
        COLUMN_GATEWAY_REWRITE_MODE,
        COLUMN_GATEWAY_ADDRESS,
        COLUMN_GATEWAY_TYPE
    };

    /**
     * Constructor.
     *
     */
    public Gateway(AndroidDatabaseHelper databaseHelper)
    {
        super(databaseHelper);

        // Set ID to -1.
        m_id = -1;
        m_profileId = -1;
    }

    public void initialise(long profileId, String gatewayName, boolean isLocal, int gatewayEdition, int gatewayAuth,
                           UrlRewriter.UrlRewriteMode gatewayRewriteMode, String gatewayAddress, int gatewayType) throws MalformedURLException
    {
        // The long profile id is narrowed to int to match the field and the integer column.
        m_profileId = (int)profileId;
        m_gatewayName = gatewayName;
        m_gatewayAddress = gatewayAddress;
        m_gatewayEdition = gatewayEdition;
        m_gatewayAuth = gatewayAuth;
        m_gatewayRewriteMode = gatewayRewriteMode.ordinal();
        m_gatewayType = gatewayType;
    }

    /**
     * Omits _id, which SQLite assigns on insert and which update uses only in its where clause.
     */
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROVISIONING_SOURCE, m_provisioningSource);
        values.put(COLUMN_GATEWAY_NAME, m_gatewayName);
        values.put(COLUMN_GATEWAY_AUTH, m_gatewayAuth);
        values.put(COLUMN_GATEWAY_EDITION, m_gatewayEdition);
        values.put(COLUMN_GATEWAY_REWRITE_MODE, m_gatewayRewriteMode);
        values.put(COLUMN_GATEWAY_ADDRESS, m_gatewayAddress);
        values.put(COLUMN_PROFILE_ID, m_profileId);
        values.put(COLUMN_GATEWAY_TYPE, m_gatewayType);

        return values;
    }

    @Override
    public long create()
    {
        ContentValues values = getContentValues();
        // Keeps the new row id, narrowed to int, so later update, delete and refresh find this
        // row.
        m_id = (int)this.m_db.insert(TABLE_NAME, null, values);
        return m_id;
    }

    @Override
    public int update()
    {
        ContentValues values = getContentValues();
        // Rewrites every non-id column of the row whose _id equals m_id and returns how many rows
        // changed.
        return m_db.update(TABLE_NAME, values, COLUMN_GATEWAY_ID + " = ?", new String[] { Integer.toString(m_id) });
    }

    @Override
    public int delete()
    {
        return m_db.delete(TABLE_NAME, COLUMN_GATEWAY_ID + " = ?", new String[] { Integer.toString(m_id) });
    }

    @Override
    public void refresh()
    {
        // While m_id is still -1 no row matches, and the fields are left unchanged before the
        // cursor is closed.
        Cursor cursor = m_db.query(TABLE_NAME, columns, COLUMN_GATEWAY_ID + " = ?", new String[] { Integer.toString(m_id) }, null, null, null);

        if (cursor.moveToFirst() == true)
        {
            refreshFromCursor(cursor);
        }

        cursor.close();
    }

    /**
     * Reads the row at the cursor's current position without moving or closing it, so the caller
     * owns the cursor and must have positioned it on a row. Once the cursor is past the last row
     * nothing is read, so a loop driven by moveToNext can call this one extra time without
     * changing the fields.
     */
    public void refreshFromCursor(Cursor cursor)
    {
        if (cursor.isAfterLast() == false)
        {
            m_id           = cursor.getInt(cursor.getColumnIndex(COLUMN_GATEWAY_ID));
            m_profileId    = cursor.getInt(cursor.getColumnIndex(COLUMN_PROFILE_ID));
            m_provisioningSource = cursor.getInt(cursor.getColumnIndex(COLUMN_PROVISIONING_SOURCE));
            m_gatewayName  = cursor.getString(cursor.getColumnIndex(COLUMN_GATEWAY_NAME));
            m_gatewayAuth  = cursor.getInt(cursor.getColumnIndex(COLUMN_GATEWAY_AUTH));
            m_gatewayEdition  = cursor.getInt(cursor.getColumnIndex(COLUMN_GATEWAY_EDITION));
            m_gatewayRewriteMode  = cursor.getInt(cursor.getColumnIndex(COLUMN_GATEWAY_REWRITE_MODE));
            m_gatewayAddress  = cursor.getString(cursor.getColumnIndex(COLUMN_GATEWAY_ADDRESS));
            m_gatewayType  = cursor.getInt(cursor.getColumnIndex(COLUMN_GATEWAY_TYPE));
        }
    }

    /**
     * Returns null once the cursor is past its last row, which gives a loop a simple end test;
     * otherwise it returns a new Gateway holding that row's values, with the cursor left where it
     * was.
     */
    public static Gateway createFromCursor(AndroidDatabaseHelper adh, Cursor cursor)
    {
        if (cursor.isAfterLast() == false)
        {
            Gateway gateway = new Gateway(adh);
            gateway.refreshFromCursor(cursor);
            return gateway;
        }
        else
        {
            return null;
        }
    }
}
