/*
 * Maps one row of the device management table to public fields and back, holding a profile's
 * device identity, model and OS details, a state value, a last-check time, version info and root,
 * passcode and encryption flags. A caller fills the fields through initialise from a
 * DevicePropertiesDto or through refresh from a cursor, then calls create, update or delete, which
 * key on m_id; create and update build their write through getContentValues. create and update
 * also pass this object to MDXDeviceHelper, and delete passes it the id, so that helper is
 * involved in every change to the table. The static getDeviceManagementInfo looks a row up by
 * profile id instead of by row id.
 */
package com.pelvaro.work.database.Dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.pelvaro.MAM.Android.ManagedAppHelper.Interface.MAMAppInfo;
import com.pelvaro.work.MAM.MDXDeviceHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.BaseDao;
import com.pelvaro.work.deliveryservices.devicemanagement.DevicePropertiesDto;

public class DeviceManagementTable extends BaseDao
{
    private static final String TYPE_INTEGER = " integer";
    public static final String TABLE_NAME = "DeviceManagementTable";
    public static final String COLUMN_DEVICE_MANAGEMENT_ID = "_id";
    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_DEVICE_UNIQUE_ID = "DeviceToken";
    public static final String COLUMN_DEVICE_ID = "DeviceId";
    public static final String COLUMN_DEVICE_NAME = "DeviceName";
    public static final String COLUMN_DEVICE_TYPE = "DeviceType";
    public static final String COLUMN_DEVICE_MODEL = "DeviceModel";
    public static final String COLUMN_DEVICE_OS_VERSION = "DeviceOSVersion";
    public static final String COLUMN_DEVICE_MOBILE_ID = "DeviceMobileIdentity";
    public static final String COLUMN_DEVICE_STATE = "DeviceState";
    public static final String COLUMN_SH_VERSION_NAME = "SHVersionName";
    public static final String COLUMN_SH_VERSION_CODE = "SHVersionCode";
    public static final String COLUMN_DEVICE_LAST_CHECK_TIME = "DeviceLastCheckTime";
    public static final String COLUMN_DEVICE_ROOTED = "DeviceRooted";
    public static final String COLUMN_DEVICE_PASSCODE_LOCKED = "DevicePasscodeLocked";
    public static final String COLUMN_DEVICE_LOCAL_ENCRYPTION = "DeviceLocalEncryption";
    /**
     * Column order matches the columns array used for queries; _id is declared integer primary
     * key, so SQLite fills it from the rowid when an insert leaves it out.
     */
    public static final String CREATE_DEVICE_MANAGEMENT_TABLE = "create table if not exists DeviceManagementTable(_id integer primary key,profileId integer, DeviceToken text, DeviceId text, DeviceName text, DeviceType text, DeviceModel text, DeviceOSVersion text, DeviceMobileIdentity text, DeviceState integer, DeviceLastCheckTime integer, SHVersionName text, SHVersionCode integer,DeviceRooted integer,DevicePasscodeLocked integer,DeviceLocalEncryption integer)";

    /**
     * Row id of this record: -1 until create or a refresh loads a row, and the key that update,
     * delete and refresh match on.
     */
    public int m_id;
    public int m_profileId;
    public String m_deviceToken;
    public String m_deviceId;
    public String m_deviceName;
    public String m_deviceType;
    public String m_deviceModel;
    public String m_deviceOSVersion;
    public String m_deviceMobileIdentity;
    public int m_deviceState;
    /**
     * Written only by refresh from the database; initialise leaves it alone, so a newly
     * constructed object writes 0 on its first insert.
     */
    public long m_deviceLastCheckTime;
    public String m_SHVersionName;
    public int m_SHVersionCode;
    public int m_deviceRooted;
    public int m_deviceHasPasscodePresent;
    private int mDeviceLocalEncryption;

    /**
     * Lists every column including _id, so refresh can read the row id back as well as the data.
     */
    static String[] columns =
            {
                    COLUMN_DEVICE_MANAGEMENT_ID,
                    COLUMN_PROFILE_ID,
                    COLUMN_DEVICE_UNIQUE_ID,
                    COLUMN_DEVICE_ID,
                    COLUMN_DEVICE_NAME,
                    COLUMN_DEVICE_TYPE,
                    COLUMN_DEVICE_MODEL,
                    COLUMN_DEVICE_OS_VERSION,
                    COLUMN_DEVICE_MOBILE_ID,
                    COLUMN_DEVICE_STATE,
                    COLUMN_DEVICE_LAST_CHECK_TIME,
                    COLUMN_SH_VERSION_NAME,
                    COLUMN_SH_VERSION_CODE,
                    COLUMN_DEVICE_ROOTED,
                    COLUMN_DEVICE_PASSCODE_LOCKED,
                    COLUMN_DEVICE_LOCAL_ENCRYPTION

            };

    /**
     * Constructor.
     *
     */
    public DeviceManagementTable(AndroidDatabaseHelper databaseHelper)
    {
        super(databaseHelper);

        // Set ID to -1.
        m_id = -1;
    }

    /**
     * Copies the caller's ids and the DTO's values into the fields without touching m_id, so a
     * following create inserts a new row; the state is set to the ordinal of DeviceState.OK rather
     * than taken from the DTO.
     */
    public void initialise(int profileId, String deviceId, String deviceUniqueId, DevicePropertiesDto devicePropertiesDto)
    {
        m_profileId = profileId;
        m_deviceId = deviceId;
        m_deviceToken = deviceUniqueId;
        m_deviceName = devicePropertiesDto.getName();
        m_deviceType = devicePropertiesDto.getType();
        m_deviceModel = devicePropertiesDto.getModel();
        m_deviceOSVersion = devicePropertiesDto.getOsVersion();
        m_deviceMobileIdentity = devicePropertiesDto.getMobileIdentity();
        m_deviceState = MAMAppInfo.DeviceState.OK.ordinal();

        m_SHVersionName = devicePropertiesDto.getSHVersionName();
        m_SHVersionCode = devicePropertiesDto.getSHVersionCode();
        m_deviceRooted = devicePropertiesDto.getDeviceRootStatus();
        m_deviceHasPasscodePresent = devicePropertiesDto.getDevicePasscodePresenceStatus();
        mDeviceLocalEncryption = devicePropertiesDto.getDeviceEncryptionStatus();
    }

    public String getDeviceId()
    {
        return m_deviceId;
    }

    /**
     * Leaves out _id so the same values serve both insert, where SQLite assigns the id, and
     * update, where the id goes in the where clause instead.
     */
    public ContentValues getContentValues()
    {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROFILE_ID, m_profileId);
        values.put(COLUMN_DEVICE_UNIQUE_ID, m_deviceToken);
        values.put(COLUMN_DEVICE_ID, m_deviceId);
        values.put(COLUMN_DEVICE_NAME, m_deviceName);
        values.put(COLUMN_DEVICE_TYPE, m_deviceType);
        values.put(COLUMN_DEVICE_MODEL, m_deviceModel);
        values.put(COLUMN_DEVICE_OS_VERSION, m_deviceOSVersion);
        values.put(COLUMN_DEVICE_MOBILE_ID, m_deviceMobileIdentity);
        values.put(COLUMN_DEVICE_STATE, m_deviceState);
        values.put(COLUMN_DEVICE_LAST_CHECK_TIME, m_deviceLastCheckTime);
        values.put(COLUMN_SH_VERSION_NAME, m_SHVersionName);
        values.put(COLUMN_SH_VERSION_CODE, m_SHVersionCode);
        values.put(COLUMN_DEVICE_ROOTED, m_deviceRooted);
        values.put(COLUMN_DEVICE_PASSCODE_LOCKED, m_deviceHasPasscodePresent);
        values.put(COLUMN_DEVICE_LOCAL_ENCRYPTION, mDeviceLocalEncryption);
        return values;
    }

    @Override
    public long create()
    {
        ContentValues values = getContentValues();
        // The row id comes back from insert as a long and is narrowed to int before being kept in
        // m_id and returned.
        m_id = (int)this.m_db.insert(TABLE_NAME, null, values);
        // The helper receives this object only after the insert, so it already carries the new
        // m_id.
        MDXDeviceHelper.set(this);
        return m_id;
    }

    @Override
    public int update()
    {
        // Unlike create, the helper receives the object before the row is written.
        MDXDeviceHelper.set(this);
        ContentValues values = getContentValues();
        return m_db.update(TABLE_NAME, values, COLUMN_DEVICE_MANAGEMENT_ID + " = ?", new String[] { Integer.toString(m_id) });
    }

    @Override
    public int delete()
    {
        // The helper is told before the row is removed; m_id itself is left unchanged afterwards,
        // so the object still holds the old id.
        MDXDeviceHelper.delete(m_id);
        return m_db.delete(TABLE_NAME, COLUMN_DEVICE_MANAGEMENT_ID + " = ?", new String[] { Integer.toString(m_id) });
    }

    @Override
    public void refresh()
    {
        // While m_id is still -1 no row matches, so the fields keep their current values.
        refresh(m_db.query(TABLE_NAME, columns, COLUMN_DEVICE_MANAGEMENT_ID + " = ?", new String[] { Integer.toString(m_id) }, null, null, null));
    }

    /**
     * Loads only the first row of the cursor, leaves every field as it is when the cursor is
     * empty, and closes the cursor in both cases, so callers must not use it afterwards.
     */
    protected void refresh(Cursor cursor)
    {
        if (cursor.moveToFirst() == true)
        {
            m_id              = cursor.getInt   (cursor.getColumnIndex(COLUMN_DEVICE_MANAGEMENT_ID));
            m_profileId       = cursor.getInt   (cursor.getColumnIndex(COLUMN_PROFILE_ID));
            m_deviceToken     = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_UNIQUE_ID));
            m_deviceId        = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_ID));
            m_deviceName      = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_NAME));
            m_deviceType      = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_TYPE));
            m_deviceModel     = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_MODEL));
            m_deviceOSVersion = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_OS_VERSION));
            m_deviceMobileIdentity = cursor.getString(cursor.getColumnIndex(COLUMN_DEVICE_MOBILE_ID));
            m_deviceState     = cursor.getInt   (cursor.getColumnIndex(COLUMN_DEVICE_STATE));
            m_deviceLastCheckTime = cursor.getLong     (cursor.getColumnIndex(COLUMN_DEVICE_LAST_CHECK_TIME));
            m_SHVersionName   = cursor.getString   (cursor.getColumnIndex(COLUMN_SH_VERSION_NAME));
            m_SHVersionCode   = cursor.getInt      (cursor.getColumnIndex(COLUMN_SH_VERSION_CODE));
            m_deviceRooted    = cursor.getInt   (cursor.getColumnIndex(COLUMN_DEVICE_ROOTED));
            m_deviceHasPasscodePresent= cursor.getInt   (cursor.getColumnIndex(COLUMN_DEVICE_PASSCODE_LOCKED));
            mDeviceLocalEncryption = cursor.getInt (cursor.getColumnIndex(COLUMN_DEVICE_LOCAL_ENCRYPTION));
        }

        cursor.close();
    }

    /**
     * Matches on profileId rather than _id: if several rows share the profile, only the first one
     * the query returns is loaded, and if none does, the object comes back with m_id -1 and
     * default fields, for example a null device id.
     */
    public static DeviceManagementTable getDeviceManagementInfo(AndroidDatabaseHelper adh, int profileId) {
        DeviceManagementTable deviceInfo = new DeviceManagementTable(adh);

        Cursor cursor = adh.getDatabase().query(TABLE_NAME, columns, COLUMN_PROFILE_ID + " = ?", new String[] {String.valueOf(profileId)}, null, null, null);

        deviceInfo.refresh(cursor);
        return deviceInfo;
    }

    public int getDeviceLocalEncryption()
    {
        return mDeviceLocalEncryption;
    }

    public void setDeviceLocalEncryption(int aDeviceLocalEncryption)
    {
        mDeviceLocalEncryption = aDeviceLocalEncryption;
    }
}
