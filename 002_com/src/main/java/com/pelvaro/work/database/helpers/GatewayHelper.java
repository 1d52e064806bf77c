package com.pelvaro.work.database.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Gateway;

import java.util.ArrayList;
import java.util.Collection;

public class GatewayHelper
{
	protected static void onDeleteProfile(SQLiteDatabase db, int profileId)
	{
		String whereClause = "profileId = ?";
		String whereArgs[] = {Long.toString(profileId)};
		db.delete("GatewaysTable", whereClause, whereArgs);
	}


	/**
	 * The cursor is returned open and unpositioned; the caller must close it.
	 */
	public static Cursor getGatewayByAddress(AndroidDatabaseHelper dbHelper, String address)
	{
		String[] columns = null; // Query all the columns.
		String selection = "GatewayAddress LIKE ? ESCAPE '\\'"; // Select all rows where the value of a column match a pattern
		// The address is wrapped in %, so any row containing it matches, e.g. "ex.com" also
		// matches "myex.com:443". A % or _ inside the address is escaped and matches only itself,
		// and ASCII letters match regardless of case.
		String[] selectionArgs = new String[] {"%" + address.replaceAll("[\\\\%_]", "\\\\$0") + "%"}; // match the address anywhere in the column
		String orderBy = null;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query("GatewaysTable", columns, selection, selectionArgs, null, null, orderBy);

		return cursor;
	}

	/**
	 * Get a gateway recorded for the given address.
	 * @param dbHelper
	 * @param address
	 * @return A Gateway instance with the particular address
	 */
	public static Gateway getGateway(AndroidDatabaseHelper dbHelper, String address)
	{
		Gateway gateway = null;

		Cursor cursor = getGatewayByAddress(dbHelper, address);
		// With several matches only the first is used, in no set order. Returns null when nothing
		// matches.
		if (cursor.moveToFirst())
		{
			gateway = Gateway.createFromCursor(dbHelper, cursor);
		}
		cursor.close();

		return gateway;
	}

	/**
	 * Get all the gateways recorded in a profile
	 *
	 * @param dbHelper
	 * @param profileId
	 * @return Collection of instances of Gateway class
	 */
	public static Collection<Gateway> getAllGateways(AndroidDatabaseHelper dbHelper, int profileId)
	{
		Cursor cursor = null;

		Collection<Gateway> gateways = new ArrayList<Gateway>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try
		{
			String profileIdField = "profileId";
			
			cursor = db.query("GatewaysTable",
					null, //columns
					profileIdField + " = ?", new String[]{Long.toString(profileId)},
					null, null, null);
			
			// An empty result leaves the collection empty rather than null.
			if (cursor.moveToFirst())
			{
				do {
					Gateway g = Gateway.createFromCursor(dbHelper, cursor);
					gateways.add(g);
				} while (cursor.moveToNext());
			}
		}
		finally {
			// The finally block closes the cursor even if createFromCursor throws. The null check
			// covers the case where query itself threw.
			if (null != cursor) {
				cursor.close();
			}
		}

		return gateways;
	}
}
