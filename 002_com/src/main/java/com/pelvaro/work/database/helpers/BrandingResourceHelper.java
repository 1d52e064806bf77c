/*
 * Stores and reads the BrandingResource row for a profile: colors, their presence flags and an
 * image blob. Flags are kept as integers 1 or 0, and reads use only the first row that matches the
 * profile id. Profile id -1 marks temporary branding, which can be checked for, moved onto a real
 * profile, or deleted through the same profile-id delete path.
 */
package com.pelvaro.work.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.BrandingResource;

public class BrandingResourceHelper
{
	/**
	 * Create Branding Resource record in the database.
	 *
	 * @param m_ImageData
	 * @param m_hasBgColor
	 * @param m_bgColor
	 * @param m_hasTextColor
	 * @param m_textColor
	 */
	public static void addBrandingResource(AndroidDatabaseHelper dbHelper, byte[] m_ImageData,
			boolean m_hasBgColor, int m_bgColor, boolean m_hasTextColor, int m_textColor)
	{
		BrandingResource brandRes = new BrandingResource(dbHelper);
		// The table holds flags as integers, so true becomes 1 and false becomes 0.
		brandRes.m_hasBgColor = m_hasBgColor ? 1 : 0;
		brandRes.m_bgColor = m_bgColor;
		brandRes.m_hasTextColor = m_hasTextColor ? 1 : 0;
		brandRes.m_textColor = m_textColor;
		brandRes.m_ImageData = m_ImageData;
		brandRes.create();
		return;
	}

	public static void updateBrandingResource(
			int m_profileId,
			AndroidDatabaseHelper dbHelper, byte[] m_ImageData,
			boolean m_hasBgColor, int m_bgColor, boolean m_hasTextColor, int m_textColor)
	{
		BrandingResource brandRes = new BrandingResource(dbHelper);

		brandRes.m_profileId = m_profileId;
		brandRes.m_hasBgColor = m_hasBgColor ? 1 : 0;
		brandRes.m_bgColor = m_bgColor;
		brandRes.m_hasTextColor = m_hasTextColor ? 1 : 0;
		brandRes.m_textColor = m_textColor;
		brandRes.m_ImageData = m_ImageData;

		boolean doUpdate = false;
		final SQLiteDatabase db = dbHelper.getDatabase();
		Cursor cursor = db.query("BrandingResource",
				null,
				"profileId = ?", new String[]{String.valueOf(m_profileId)},
				null, null, null);
		// An existing row for this profile switches the save to an update and gives the object
		// that row's _id; with no row, a new record is created instead.
		if (cursor.moveToFirst())
		{
			doUpdate = true;
			brandRes.m_id = cursor.getInt(cursor.getColumnIndex("_id"));
		}
		cursor.close();

		final SQLiteDatabase db2 = dbHelper.getDatabase();
		// The lookup runs before the transaction opens, so only the write is wrapped; without
		// setTransactionSuccessful, endTransaction in the finally block rolls the write back, for
		// example when update() or create() throws.
		db2.beginTransaction();
		try
		{
			if (doUpdate)
			{
				brandRes.update();
			}
			else
			{
				brandRes.create();
			}
			db2.setTransactionSuccessful();
		}
		finally
		{
			db2.endTransaction();
		}

		return;
	}


	public static ContentValues getBrandingResource(AndroidDatabaseHelper databaseHelper, int profileId)
	{
		ContentValues content = new ContentValues();

		final SQLiteDatabase db = databaseHelper.getDatabase();

		Cursor cursor = db.query("BrandingResource",
				null, //columns
				"profileId = ?", new String[]{String.valueOf(profileId)},
				null, null, null);
		// With no matching row the returned ContentValues is empty rather than null, so callers
		// must check for keys such as "imageData".
		if (cursor.moveToFirst())
		{
			int hasBgColor = cursor.getInt(cursor.getColumnIndex("hasBgColor"));
			int bgColor = cursor.getInt(cursor.getColumnIndex("bgColor"));
			int hasTextColor = cursor.getInt(cursor.getColumnIndex("hasTextColor"));
			int txtColor = cursor.getInt(cursor.getColumnIndex("textColor"));
			byte[] image = cursor.getBlob(cursor.getColumnIndex("imageData"));
			content.put("hasBgColor", hasBgColor);
			content.put("bgColor", bgColor);
			content.put("hasTextColor", hasTextColor);
			content.put("textColor", txtColor);
			content.put("imageData", image);
		}
		cursor.close();

		return content;
	}

	public static byte[] getBrandingImage(AndroidDatabaseHelper databaseHelper, int profileId)
	{
		byte[] blobImage = null;
		final SQLiteDatabase db = databaseHelper.getDatabase();

		Cursor cursor = db.query("BrandingResource",
				null, //columns
				"profileId = ?", new String[]{String.valueOf(profileId)},
				null, null, null);
		// Stays null when the profile has no branding row.
		if (cursor.moveToFirst())
		{
			blobImage = cursor.getBlob(cursor.getColumnIndex("imageData"));
		}
		cursor.close();

		return blobImage;
	}

	public static boolean isTempBrandingPresent(AndroidDatabaseHelper databaseHelper)
	{
		boolean isTempBrandExisting = false;

		StringBuilder selection = new StringBuilder("profileId");
		selection.append(" = ?");
		// -1 is the temporary profile id, so the result is true when at least one temp branding
		// row exists.
		String[] selectionArgs = new String[]{String.valueOf(-1)};

		final SQLiteDatabase db = databaseHelper.getDatabase();

		Cursor cursor = db.query("BrandingResource", null, selection.toString(), selectionArgs, null, null, null);
		if (cursor.moveToFirst())
		{
			isTempBrandExisting = true;
		}
		cursor.close();
		return isTempBrandExisting;
	}

	/**
	 * Updates the profile id of temp entries (profile id -1) to the given
	 * profile id in BrandingResource
	 *
	 * @param databaseHelper
	 * @param profileId
	 */
	public static void updateTempToGivenProfile(AndroidDatabaseHelper databaseHelper, int profileId)
	{
		final SQLiteDatabase db = databaseHelper.getDatabase();

		ContentValues content = new ContentValues();
		content.put("profileId", profileId);

		// Every row with id -1 is moved, so if several exist they all end up under the given
		// profile id.
		db.update("BrandingResource",
				content,
				"profileId = ?",
				new String[]{Long.toString(-1L)});
	}

	/**
	 * Deletes the temp entries (profile id -1)
	 *
	 * @param databaseHelper
	 */
	public static void deleteTempBrandingEntries(AndroidDatabaseHelper databaseHelper)
	{
		final SQLiteDatabase db = databaseHelper.getDatabase();
		// Reuses the profile delete with id -1, so it removes every row marked temporary.
		onDeleteProfile(db, -1);
	}

	public static void onDeleteProfile(SQLiteDatabase db, int profileId)
	{
		String whereClause = "profileId = ?";
		String whereArgs[] = {Long.toString(profileId)};
		// Removes all rows for the profile; finding no matching rows is not an error.
		db.delete("BrandingResource", whereClause, whereArgs);
	}
}
