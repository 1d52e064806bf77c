/*
 * Static helpers over the MAMInteractions table, which holds one row per profile id with a
 * last-usage time and a signed-off flag. Callers supply the open SQLiteDatabase to each call. The
 * set methods only update existing rows and change nothing when no row exists for the profile, so
 * insertLastUserInteraction must create that row first. The getters fall back to 0 or false when
 * no row is found.
 */
package com.pelvaro.mdx.agent.subsystem.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.mdx.agent.Logger;

public class MAMInteractionsTableHelper {

    /* tablename and columns */
    static final String TABLE_NAME_MAM_INTERACTIONS   		    = "MAMInteractions";
    static final String COLUMN_LAST_USAGE_TIME              	= "last";
    static final String COLUMN_PROFILE_ID                   	= "profileId";
    static final String COLUMN_SIGNED_OFF                   	= "signedOff";

    /**
     * Sets the last-usage time to 0 in every row whose profileId is not -1 and returns how many
     * rows changed. Rows with profileId -1 keep their time.
     */
    public static int clearLastUserInteractions(SQLiteDatabase db) {
    	ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_LAST_USAGE_TIME, 0);
    	return db.update(TABLE_NAME_MAM_INTERACTIONS, contentValues, COLUMN_PROFILE_ID + " <> ?", new String[] { String.valueOf(-1) });
	}

	/**
	 * Returns the number of rows updated; 0 means the profile has no row yet and
	 * insertLastUserInteraction is needed instead.
	 */
	public static int setLastUserInteraction(SQLiteDatabase db, int profileId, long lastUserInteraction) {
		int result;
	    ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_LAST_USAGE_TIME, lastUserInteraction);
	    String where = COLUMN_PROFILE_ID + " = ?";
	    String[] whereArgs = new String[]{ String.valueOf(profileId) };
        result = db.update(TABLE_NAME_MAM_INTERACTIONS, contentValues, where, whereArgs);
	    return result;
	}

	/**
	 * Sets only the time and profile id, so signedOff is left to the table's own default. The row
	 * ID is narrowed to int, and -1 means the insert failed.
	 */
	public static int insertLastUserInteraction(SQLiteDatabase db, int profileId, long lastUserInteraction) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(COLUMN_LAST_USAGE_TIME, lastUserInteraction);
		contentValues.put(COLUMN_PROFILE_ID, profileId);
		return (int) db.insert(TABLE_NAME_MAM_INTERACTIONS, null, contentValues);
	}

	public static long getLastUserInteraction(SQLiteDatabase db, int profileId) {
		// A null projection selects every column; only the first matching row is read.
		Cursor cursor = db.query(TABLE_NAME_MAM_INTERACTIONS, null, COLUMN_PROFILE_ID + " = ?", new String[] { String.valueOf(profileId) }, null, null, null);
		if (cursor != null) {
			long result = 0;
	        if (cursor.moveToFirst()) {
	        	// A NULL stored time reads back as 0.
	        	result = cursor.getLong(cursor.getColumnIndex(COLUMN_LAST_USAGE_TIME));
	        }
	        cursor.close();
	        return result;
	    }
		return 0;
	}

	public static boolean getUserSignedOff(SQLiteDatabase db, int profileId) {
		Cursor cursor = db.query(TABLE_NAME_MAM_INTERACTIONS, null, COLUMN_PROFILE_ID + " = ?", new String[] { String.valueOf(profileId) }, null, null, null);
		if (cursor != null) {
			boolean result = false;
	        if (cursor.moveToFirst()) {
	        	// Only a stored value of exactly 1 counts as signed off; 0, 2 or NULL all give
	        	// false.
	        	result = (cursor.getInt(cursor.getColumnIndex(COLUMN_SIGNED_OFF)) == 1);
	        }
	        cursor.close();
	        return result;
	    }
		return false;
	}

	public static int setUserSignedOff(SQLiteDatabase db, int profileId, boolean signedOff) {
		int result;
		ContentValues contentValues = new ContentValues();
		// The flag is written as 1 or 0, which matches the exact-1 test in getUserSignedOff.
		contentValues.put(COLUMN_SIGNED_OFF, (signedOff ? 1 : 0));
		String where = COLUMN_PROFILE_ID + " = ?";
		String[] whereArgs = new String[]{ String.valueOf(profileId) };
		result = db.update(TABLE_NAME_MAM_INTERACTIONS, contentValues, where, whereArgs);
		return result;
	}
	
	public static void onDeleteProfile(SQLiteDatabase db, int profileId) {
		// Long.toString on the widened int gives the same digits as String.valueOf in the other
		// helpers; for example, profile 5 gives "5", so the where clause matches the same rows.
		db.delete(TABLE_NAME_MAM_INTERACTIONS, COLUMN_PROFILE_ID + " = ?", new String[] { Long.toString(profileId) });
	}

	private static final Logger m_logger = Logger.getLogger(MAMInteractionsTableHelper.class);
}
