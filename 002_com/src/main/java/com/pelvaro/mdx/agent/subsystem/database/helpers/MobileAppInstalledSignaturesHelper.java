/*
 * Records certificate signatures for each package in MobileInstalledAppSignatures, using a State
 * column where 1 marks rows added while installing and 0 marks an installed app.
 * insertInstallingPackageSignature adds state-1 rows. moveSignaturesFromInstallerToInstalled sets
 * every row of the package to 0, while removeInstallingPackageSignatures drops only its state-1
 * rows. getMobileAppSignatures reads the hashes of state-0 rows, getSignatures hands the whole
 * table to HelperUtils as a MatrixCursor, and migrate copies rows from another cursor and marks
 * them installed.
 */
package com.pelvaro.mdx.agent.subsystem.database.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.mdx.agent.Logger;

import java.util.ArrayList;
import java.util.List;

public class MobileAppInstalledSignaturesHelper {
	
	private static final Logger m_logger = Logger.getLogger(MobileAppInstalledSignaturesHelper.class);


	// State 1: installing
	static public long insertInstallingPackageSignature(SQLiteDatabase database, String pkgName, int hash, String cert) {
		
		ContentValues values = new ContentValues();
		values.put("appPackageName", pkgName);
		values.put("SignatureHash", hash);
		values.put("Signature", cert);
		values.put("State", 1);
		
		// Returns the new row id, or -1 if the insert fails.
		return database.insert("MobileInstalledAppSignatures", null, values);	
	}



	public static void removeInstallingPackageSignatures(SQLiteDatabase database, String pkgName) {
		
		try {
			database.beginTransaction();

			database.delete("MobileInstalledAppSignatures", 
					"appPackageName = ? AND State = ?",
					new String[] { pkgName, String.valueOf(1) });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
	}
	
	
	public static void removePackageSignatures(SQLiteDatabase database, String pkgName) {
		
		try {
			database.beginTransaction();

			database.delete("MobileInstalledAppSignatures", 
					"appPackageName = ?",
					new String[] { pkgName });
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		
	}

	
	// helper methods
	
	// State 0: installed
	static private Cursor getInstalledAppSignatures(SQLiteDatabase database, String pkgName) 
	{
		return database.query("MobileInstalledAppSignatures", null, 
				"appPackageName = ? AND State = ?", 
				new String[] { pkgName, String.valueOf(0) }, null, null, null);
	}
	
	
	/**
	 * Collects the integer hashes of installed (state 0) rows only. The list is empty when the
	 * package has none.
	 */
	static public List<Integer> getMobileAppSignatures(SQLiteDatabase database, String pkgName) {
		
		List<Integer> signaturesList = new ArrayList<Integer>();
		Cursor sigsCursor = getInstalledAppSignatures(database, pkgName);
		while (sigsCursor.moveToNext()) {
			signaturesList.add(sigsCursor.getInt(sigsCursor
					.getColumnIndex("SignatureHash")));
		}

		sigsCursor.close();
		return signaturesList;

	}
	
	
	static public MatrixCursor getSignatures(SQLiteDatabase database) {
		Cursor signatureCursor = database.query("MobileInstalledAppSignatures", null, null, null, null, null, null);
		// The query cursor is closed here, so the caller receives only the MatrixCursor that
		// HelperUtils builds from it.
		MatrixCursor matrixCursor = HelperUtils.getMatrixCursor(signatureCursor);
		signatureCursor.close();
		return matrixCursor;
		
	}
	
	 /**
	  * Each source row is copied column by column, and State is forced to 0 whatever the source
	  * held. A failed insert (-1) is logged and the loop continues. The caller's cursor is closed
	  * at the end.
	  */
	 public static void migrate(SQLiteDatabase database, Cursor cursor) {
		while (cursor.moveToNext()) {
			ContentValues values = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, values);			
			values.put("State", 0);
			if (database.insert("MobileInstalledAppSignatures", null,values) != -1) {
				m_logger.d("X1: Adding package = " + values.getAsString("appPackageName"));
			} else
				m_logger.e("X1: Failed to add package = " + values.getAsString("appPackageName"));
		}
		
		cursor.close();
	}
	 
	 static public void moveSignaturesFromInstallerToInstalled(SQLiteDatabase database, String pkgName){
	 
		 ContentValues values = new ContentValues();
		 values.put("State", 0);
		 // Updates every row of the package regardless of its current state, outside any
		 // transaction.
		 database.update("MobileInstalledAppSignatures", values, "appPackageName = ?", new String[] { pkgName });
		 
	 }


	public static void onDeleteProfile(SQLiteDatabase database, int deletedProfileId) {

	}
	
}
