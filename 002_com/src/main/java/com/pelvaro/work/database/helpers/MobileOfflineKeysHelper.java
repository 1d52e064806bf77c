package com.pelvaro.work.database.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvaro.work.MAM.encryption.EncryptionSecrets;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows are keyed by profileID and vaultName. The secret columns hold encrypted blobs.
 */
public class MobileOfflineKeysHelper
{
	private static final Logger m_logger = Logger.getLogger(MobileOfflineKeysHelper.class);

	/**
	 * Get the mobile offline key recorded in the database for the given profile & vaultName
	 *
	 * @param databaseHelper
	 * @param profileId
	 * @param vaultName
	 * @return Cursor of the database
	 */
	public static Cursor getMamOfflineKey(AndroidDatabaseHelper databaseHelper, int profileId, String vaultName)
	{
		final String[] columns = null; // Query all the columns.
		final String selection = "profileID = ? AND vaultName = ?";
		// vaultName must not be null, because Android rejects a null bind argument and the query
		// throws.
		final String[] selectionArgs = new String[] { String.valueOf(profileId), vaultName};
		final String orderBy = null;

		SQLiteDatabase db = databaseHelper.getDatabase();
		Cursor cursor = db.query("MobileOfflineKeys", columns, selection, selectionArgs, null, null, orderBy);

		// Only the vault name and row count are logged, never the secret blobs.
		m_logger.i("Got " + vaultName + ", ret " + cursor.getCount());

		// The cursor is returned open; the caller must close it.
		return cursor;
	}

	/**
	 * Get all the mobile offline keys recorded in the database
	 *
	 * @param databaseHelper
	 * @return Cursor of the database
	 */
	public static Cursor getMamOfflineKeys(AndroidDatabaseHelper databaseHelper)
	{
		final String[] columns = null; // Query all the columns.
		final String selection = null;
		final String[] selectionArgs = null;
		final String orderBy = null;

		SQLiteDatabase db = databaseHelper.getDatabase();
		Cursor cursor = db.query("MobileOfflineKeys", columns, selection, selectionArgs, null, null, orderBy);

		m_logger.i("Got ret " + cursor.getCount());

		return cursor;
	}


	/**
	 * Delete the mobile offline key entry corresponding to the given profile & vaultName
	 *
	 * @param databaseHelper
	 * @param profileId
	 * @param vaultName
	 * @return Number of rows deleted
	 */
	public static int deleteOfflineKey(AndroidDatabaseHelper databaseHelper, int profileId, String vaultName)
	{
		final String selection = "profileID = ? AND vaultName = ?";
		final String[] selectionArgs = new String[] { String.valueOf(profileId), vaultName };

		SQLiteDatabase db = databaseHelper.getDatabase();
		// Returns 0 when no row matched.
		int ret = db.delete("MobileOfflineKeys", selection, selectionArgs);

		m_logger.i("Deleted " + vaultName + ", ret " + ret);
		return ret;
	}
	
	/**
	 * Delete all mobile offline keys associated with a profile.
	 *
	 * @param databaseHelper
	 * @param profileId
	 * @return Number of rows deleted
	 */
	public static int deleteOfflineKeys(AndroidDatabaseHelper databaseHelper, int profileId)
	{
		final String selection = "profileID = ?";
		final String[] selectionArgs = new String[] { String.valueOf(profileId) };

		SQLiteDatabase db = databaseHelper.getDatabase();
		return db.delete("MobileOfflineKeys", selection, selectionArgs);
	}

	public static byte[] getRandomSecret(AndroidDatabaseHelper dbHelper, int profileId, String vaultName)
	{
		byte[] randomSecret = null;

		Cursor cursor = getMamOfflineKey(dbHelper, profileId, vaultName);
		// Only the first matching row is read. The method returns null when there is no row.
		if (cursor.moveToFirst())
		{
			int secretColIndex = cursor.getColumnIndex("GeneralSecret");
			randomSecret = cursor.getBlob(secretColIndex);
		}
		cursor.close();

		return randomSecret;
	}

	/**
	 * Get the secrets (encrypted) stored in the database for given profile & vaultName
	 *
	 * @param dbHelper
	 * @param profileId
	 * @param vaultName
	 * @return EncryptionSecrets built from the encrypted blobs
	 */
	public static EncryptionSecrets getSecretsFromOfflineKeyDB(AndroidDatabaseHelper dbHelper,
			int profileId,
			String vaultName)
	{
		EncryptionSecrets secrets = null;

		Cursor cursor = getMamOfflineKey(dbHelper, profileId, vaultName);
		if (cursor.moveToFirst())
		{
			int secret1ColIndex = cursor.getColumnIndex("Secret1");
			int secret2ColIndex = cursor.getColumnIndex("Secret2");
			int generalSecretIndex = cursor.getColumnIndex("GeneralSecret");

			secrets = EncryptionSecrets.createFromEncryptedData(cursor.getBlob(secret1ColIndex),
					cursor.getBlob(secret2ColIndex),
					cursor.getBlob(generalSecretIndex),
					profileId,
					vaultName);
		}
		cursor.close();

		return secrets;
	}

	public static EncryptionSecrets[] getAllSecretsFromOfflineKeyDB(AndroidDatabaseHelper dbHelper)
	{
		List<EncryptionSecrets> secretBlobs_tmp = new ArrayList<EncryptionSecrets>();

		Cursor cursor = null;
		cursor = getMamOfflineKeys(dbHelper);

		// Column indexes are resolved once, before the loop, because every row has the same
		// layout.
		if (cursor.moveToFirst())
		{
			int profileIdColIndex = cursor.getColumnIndex("profileID");
			int vaultNameColIndex = cursor.getColumnIndex("vaultName");
			int secret1ColIndex = cursor.getColumnIndex("Secret1");
			int secret2ColIndex = cursor.getColumnIndex("Secret2");
			int generalSecretIndex = cursor.getColumnIndex("GeneralSecret");

			while (cursor.isAfterLast() == false)
			{
				EncryptionSecrets secrets = EncryptionSecrets.createFromEncryptedData(cursor.getBlob(secret1ColIndex),
						cursor.getBlob(secret2ColIndex),
						cursor.getBlob(generalSecretIndex),
						cursor.getInt(profileIdColIndex),
						cursor.getString(vaultNameColIndex));
				// Rows for which createFromEncryptedData returns null are skipped, so the array
				// can be shorter than the row count.
				if (secrets != null)
				{
					secretBlobs_tmp.add(secrets)	; //adding EncryptionSecrets object
				}
				cursor.moveToNext();
			}
		}
		cursor.close();

		// An empty table gives a zero-length array, never null.
		EncryptionSecrets[] secretBlobs = new EncryptionSecrets[secretBlobs_tmp.size()];
		secretBlobs_tmp.toArray(secretBlobs);  //converting the ArrayList to array

		return secretBlobs;
	}

	/**
	 * This has the same effect as deleteOfflineKeys but runs on the caller's database handle.
	 */
	public static void onDeleteProfile(SQLiteDatabase db, int profileId)
	{
		String whereClause = "profileID = ?";
		String whereArgs[] = {Long.toString(profileId)};
		db.delete("MobileOfflineKeys", whereClause, whereArgs);
	}

	public static void deleteAllOfflineKeys(AndroidDatabaseHelper databaseHelper)
	{
		SQLiteDatabase db = databaseHelper.getDatabase();
		// A whereClause of "1" matches every row and, unlike null, still makes delete return the
		// number of rows removed.
		int ret = db.delete("MobileOfflineKeys", "1", null);
		m_logger.i("Deleted " + ret + " rows from offline keys");
	}
}
