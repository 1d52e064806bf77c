package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.deliveryservices.devicemanagement.DeviceManagementConstants;

import java.util.Calendar;

/**
 * Helper class to interact with the device management table
 *
 */
public class DeviceManagementTableHelper
{
	/**
	 * Get the row Id for the device management record (first row of the table).
	 *
	 * @param dbHelper
	 * @return Row Id in device management table or INVALID_DEVICE_MANAGEMENT_ID
	 */
	public static int getDeviceManagementId(AndroidDatabaseHelper dbHelper)
	{
		int id = Constants.INVALID_DEVICE_MANAGEMENT_ID;

		// Only the first row of the table is used.
		final SQLiteDatabase db = dbHelper.getDatabase();
		// There is no orderBy, so with several rows the query does not fix which one counts as
		// first.
		Cursor cursor = db.query(
				"DeviceManagementTable",
				new String[]{"_id"},
				null, null, null, null, null);
		if (cursor.moveToFirst())
		{
			id = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();

		return id;
	}

	/**
	 * Get the row Id from device management table for the given profile.
	 *
	 * @param dbHelper
	 * @param profileId
	 * @return Row Id in device management table or INVALID_DEVICE_MANAGEMENT_ID
	 */
	public static int getDeviceManagementId(AndroidDatabaseHelper dbHelper, int profileId)
	{
		// If the profile has several rows, only the first _id returned is used.
		int id = Constants.INVALID_DEVICE_MANAGEMENT_ID;

		final SQLiteDatabase db = dbHelper.getDatabase();
		Cursor cursor = db.query("DeviceManagementTable",
				new String[]{"_id"},
				"profileId = ?", new String[]{String.valueOf(profileId)},
				null, null, null);
		if (cursor.moveToFirst())
		{
			id = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();
		return id;
	}

	/**
	 * Get the device management table record for the given rowId and columns (table fields)
	 * Note: The caller of this API is supposed to close the returned cursor when the particular device details are no more needed from the cursor.
	 *
	 * @param dbHelper
	 * @param rowId 
	 * @param columns columns to query on records
	 * @return cursor of device management table record
	 */
	public static Cursor getDeviceManagementDetailsWithColumns(AndroidDatabaseHelper dbHelper, int rowId, String[] columns)
	{
		final SQLiteDatabase db = dbHelper.getDatabase();
		// The cursor comes back positioned before the first row; callers must call moveToFirst and
		// close it. Null columns selects every column.
		Cursor cursor = db.query("DeviceManagementTable",
				columns, //columns
				"_id = ?", new String[]{String.valueOf(rowId)},
				null, null, null);
		return cursor;
	}
	
	/**
	 * Get the device management table record for the given rowId
	 * Note: The caller of this API is supposed to close the returned cursor when the particular device details are no more needed from the cursor.
	 *
	 * @param dbHelper
	 * @param rowId 
	 * @return cursor of device management table record
	 */
	public static Cursor getDeviceManagementDetailsWithColumns(AndroidDatabaseHelper dbHelper, int rowId)
	{
		// Passing null columns returns every column of the row.
		return getDeviceManagementDetailsWithColumns(dbHelper, rowId, null);
	}

	/**
	 * Get the DeviceId for the particular device row in device-management table.
	 *
	 * @param dbHelper
	 * @param rowId
	 * @return The device id, or null if no record exists.
	 */
	public static String getDeviceId(AndroidDatabaseHelper dbHelper, int rowId)
	{
		String deviceId = null;

		Cursor cursor = getDeviceManagementDetailsWithColumns(dbHelper, rowId, new String[] {"DeviceId"});
		if (cursor.moveToFirst())
		{
			int colIndex = cursor.getColumnIndex("DeviceId");
			// A null result can mean either that no row exists or that the stored DeviceId is
			// NULL.
			deviceId = cursor.getString(colIndex);
		}
		cursor.close();

		return deviceId;
	}

	/**
	 * Set the given device state for the particular device row in device-management table.
	 *
	 * @param dbHelper
	 * @param rowId
	 * @param deviceState
	 */
	public static void setDeviceState(AndroidDatabaseHelper dbHelper, int rowId, int deviceState)
	{
		// The check time is stored as milliseconds since the epoch, the same value
		// System.currentTimeMillis gives.
		Calendar currentTime = Calendar.getInstance();
		final long CURRENTTIMEINMS = currentTime.getTimeInMillis();

		ContentValues content = new ContentValues();
		content.put("DeviceState", deviceState);
		// State and check time are written together, so the time always matches the last state
		// write.
		content.put("DeviceLastCheckTime", CURRENTTIMEINMS);

		final SQLiteDatabase db = dbHelper.getDatabase();

		// If no row has this rowId, nothing is updated and nothing is inserted; the call fails
		// silently.
		db.update("DeviceManagementTable",
				content,
				"_id = ?",
				new String[] {String.valueOf(rowId)});
	}
	
	/**
	 * Get last device state check time
	 * 
	 * @param dbHelper
	 * @param rowId
	 * @return Last DMS check time or -1 (if no record exists)
	 */
	public static long getDeviceLastCheckTime(AndroidDatabaseHelper dbHelper, int rowId)
	{
		// Defaults to -1; overridden if found in the DB
		long lastCheckTime = -1;
				
		final SQLiteDatabase db = dbHelper.getDatabase();

		Cursor cursor = db.query("DeviceManagementTable",
				new String[]{"DeviceLastCheckTime"}, //columns
				"_id = ?", new String[]{String.valueOf(rowId)},
				null, null, null);		
		
		if (cursor.moveToFirst())
		{
			lastCheckTime = cursor.getLong(cursor.getColumnIndex("DeviceLastCheckTime"));
		}
		cursor.close();
		
		return lastCheckTime;
	}
	
	/**
	 * Get last device state. If no record exists, Unknown state is returned.
	 * 
	 * @param dbHelper
	 * @param rowId
	 * @return Last known device state or Unknown state if no record exists.
	 */
	public static int getLastKnownDeviceState(AndroidDatabaseHelper dbHelper, int rowId)
	{
		// States are stored as enum ordinals, so reordering the DeviceState constants changes the
		// meaning of stored values.
		int defaultState = DeviceManagementConstants.DeviceState.Unknown.ordinal();

		Cursor cursor = getDeviceManagementDetailsWithColumns(dbHelper, rowId, new String[] { "DeviceState" });
		if (cursor.moveToFirst())
		{
			int colIndex = cursor.getColumnIndex("DeviceState");
			defaultState = cursor.getInt(colIndex);
		}
		cursor.close();

		return defaultState;
	}

	/**
	 * Get the DeviceToken for the particular device row in device-management table.
	 *
	 * @param dbHelper
	 * @param rowId
	 * @return The device token, or null if no record exists.
	 */
	public static String getDeviceToken(AndroidDatabaseHelper dbHelper, int rowId)
	{
		String deviceToken = null;

		Cursor cursor = getDeviceManagementDetailsWithColumns(dbHelper, rowId, new String[] { "DeviceToken" });
		if (cursor.moveToFirst())
		{
			int colIndex = cursor.getColumnIndex("DeviceToken");
			deviceToken = cursor.getString(colIndex);
		}
		cursor.close();

		return deviceToken;
	}
	
	protected static void onDeleteProfile(SQLiteDatabase db, int profileId)
	{
		String whereClause = "profileId = ?";
		String whereArgs[] = {Long.toString(profileId)};
		db.delete("DeviceManagementTable", whereClause, whereArgs);
	}
}
