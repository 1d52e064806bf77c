/*
 * Reads and deletes rows of the Beacons table by profile id, building a Beacon from each matched
 * row at the cursor's current position.
 */
package com.pelvaro.work.database.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Beacon;

import java.util.ArrayList;
import java.util.List;

public class BeaconHelper
{
	public static List<Beacon> getAllBeacons(AndroidDatabaseHelper databaseHelper, int profileId)
	{
		String[] columns = null; // Query all the columns.
		String selection = "profileId = ?";
		String[] selectionArgs = new String[]{Integer.toString(profileId)};

		SQLiteDatabase db = databaseHelper.getWritableDatabase();
		// Null columns return every column, so the Beacon constructor can read any field it needs
		// from the row.
		Cursor cursor = db.query("Beacons", columns, selection, selectionArgs, null, null, null);

		List<Beacon> list = new ArrayList<Beacon>();
		// On an empty result the cursor is already after last, so the loop never runs and an empty
		// list is returned.
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false)
		{
			Beacon b = new Beacon(databaseHelper, cursor);
			list.add(b);
			cursor.moveToNext();
		}
		cursor.close();

		return list;
	}

	protected static void onDeleteProfile(SQLiteDatabase db, int profileId)
	{
		String whereClause = "profileId = ?";
		String whereArgs[] = {Long.toString(profileId)};
		db.delete("Beacons", whereClause, whereArgs);
	}
}
