/*
 * Keeps one clipboard snapshot in the MobileAppClipboard table and reads it back. Inserting clears
 * the table and adds the new row in one transaction, so only the latest snapshot stays. Reset
 * clears the table the same way, and restoreClipboard returns a cursor over whatever rows remain.
 */
package com.pelvaro.mdx.agent.subsystem.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Parcel;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.work.MAM.clipboard.MAMClipboardData;

public class MobileAppClipboardHelper {
	
	private static final Logger m_logger = Logger.getLogger(MobileAppClipboardHelper.class);


	
	
	static public void onDeleteProfile(SQLiteDatabase database, int deletedProfileId) {
	}
	

	public void insertMAMClipboardInfo(MASSAndroidDatabaseHelper helper , MAMClipboardData mamClipboardData)
	{
		ContentValues values = new ContentValues();
		// When the clip text is null the ClipText column is left unset in the row.
		if(mamClipboardData.getClipText()!=null)
		values.put("ClipText", mamClipboardData.getClipText().toString());
		values.put("Timestamp", mamClipboardData.getTimestamp());
		if(mamClipboardData.getClipdata()!=null)
			{
			 // The clip data is flattened into a Parcel, and its marshalled bytes are stored as a
			 // blob in the ClipData column.
			 Parcel parcel = Parcel.obtain();
			 parcel.writeValue(mamClipboardData.getClipdata());
			 byte[] buff=parcel.marshall();
			 parcel.recycle();
			 values.put("ClipData",buff);
			}
	
		values.put("SecurityGroup", mamClipboardData.getSecurityGroup());
		
		try {
			helper.getDatabase().beginTransaction();
			 // The delete and insert share a transaction, so if anything throws before
			 // setTransactionSuccessful, endTransaction rolls back the delete as well.
			 helper.getDatabase().delete("MobileAppClipboard", null, null);
			 helper.getDatabase().insert( "MobileAppClipboard", null, values);
			 helper.getDatabase().setTransactionSuccessful();
		} finally {
			 helper.getDatabase().endTransaction();
		}
	}
	
	public void resetMAMClipboardInfo(MASSAndroidDatabaseHelper helper)
	{
		 try {
				 helper.getDatabase().beginTransaction();
				 helper.getDatabase().delete("MobileAppClipboard", null, null);
				 helper.getDatabase().setTransactionSuccessful();
			} finally {
				helper.getDatabase().endTransaction();
			}
	}

	
	public Cursor restoreClipboard(MASSAndroidDatabaseHelper helper)
	{
		Cursor cursor = null;
		try {
			// On SQLiteException this logs the error and returns null, so callers must check for
			// null and close any returned cursor.
			cursor = helper.getDatabase().query("MobileAppClipboard", null,null, null, null, null, null);
		} catch (SQLiteException e) {
			// Log what went wrong
			m_logger.e("SQLException", e);
		}
		return cursor;
	}



	
}
