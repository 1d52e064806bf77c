/*
 * Maps one row of the Dictionary table, keyed by name plus security group, to an object holding an
 * opaque value blob and a sequence number used as an optimistic-concurrency version. A write
 * succeeds only when the in-memory sequence equals the stored one; each update then bumps it by
 * one, and a first insert starts it at 0. Static helpers decrypt values into Bundles with a
 * caller-supplied AES key, merge incoming encrypted Bundles into the stored one, and delete rows.
 * Other helpers handle read-only and special dictionary names, gate one credentials dictionary on
 * matching package signatures, and manage change-notification rows.
 */
package com.pelvaro.mdx.agent.subsystem.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.Utils;
import com.pelvaro.mdx.agent.subsystem.database.BaseDao;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.helpers.MDXCredentialsDictionary;
import com.pelvaro.mdx.lib.MDXDictionaryEncryption;
import com.pelvaro.work.MAM.MDXProvider;

public class Dictionary extends BaseDao
{
	private static final Logger m_logger = Logger.getLogger(Dictionary.class);

	public static final String TABLE_NAME = "Dictionary";

	public static final String COLUMN_SEQUENCE = "sequence";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SECGROUP = "secgroup";
	public static final String COLUMN_VALUE = "value";

	/**
	 * isSpecialDictionary matches names against this array with exact, case-sensitive equality.
	 */
	private static String[] specialDictionaries = {"MDXUserDictionary", "MDXCredentialsDictionary"};
	private static String[] readOnlyDictionaries = {"MDXUserDictionary"};

	/**
	 * The composite primary key allows only one row per name and secgroup pair.
	 */
	public static final String CREATE_TABLE =
			"create table if not exists " + TABLE_NAME + "(" +
			COLUMN_SEQUENCE  + " integer, " +
			COLUMN_NAME + " text, " +
			COLUMN_SECGROUP  + " text, " +
			COLUMN_VALUE  + " blob, " +
			"primary key (" +
			COLUMN_NAME + ", " +
			COLUMN_SECGROUP +
			")" +
			"); ";

	// This message is sent when a dictionary is created
	public static final int MESSAGE_CREATED = 65536;

	// This message is sent when a dictionary is changed
	public static final int MESSAGE_CHANGED = 65537;

	// This message is sent when a dictionary is deleted
	public static final int MESSAGE_DELETED = 65538;

	public static final long INITIAL_SEQUENCE = 0;
	/**
	 * Marks an object whose row was not found in the table.
	 */
	public static final long INVALID_SEQUENCE = -1;

	public String m_name;
	public String m_secgroup;
	private byte[] m_value;
	private long m_sequence;

	public String toString() {
		return m_secgroup + ":" + m_name + "." + m_sequence;
	}

	/**
	 * Takes the sequence on trust without reading the table; a later write throws if it no longer
	 * matches the stored one.
	 */
	public Dictionary(
			MASSAndroidDatabaseHelper dbHelper,
			String name,
			String secgroup,
			byte[] value,
			long sequence)
	{
		super(dbHelper);

		if (name == null)
		{
			throw new IllegalArgumentException("Dictionary name cannot be null");
		}

		if (secgroup == null)
		{
			throw new IllegalArgumentException("Dictionary SecurityGroup cannot be null");
		}

		m_name = name;
		m_secgroup = secgroup;
		m_value = value;
		m_sequence = sequence;
	}

	/**
	 * Loads the stored value and sequence for the pair, or INVALID_SEQUENCE and a null value when
	 * no row exists.
	 */
	public Dictionary(
		MASSAndroidDatabaseHelper dbHelper, 
		String name, 
		String secgroup)
	{
		super(dbHelper);
		
		if (name == null)
		{
			throw new IllegalArgumentException("Dictionary name cannot be null");
		}

		if (secgroup == null)
		{
			throw new IllegalArgumentException("Dictionary SecurityGroup cannot be null");
		}

		m_name = name;
		m_secgroup = secgroup;

		// fetch the current one, if exists
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, QUERY_STRING, new String[]{m_name, m_secgroup}, null,null,null);

		if (cursor.moveToFirst()) {
			m_sequence = cursor.getLong(cursor.getColumnIndex(COLUMN_SEQUENCE));
			m_value = cursor.getBlob(cursor.getColumnIndex(COLUMN_VALUE));
		} else {
			m_sequence = INVALID_SEQUENCE;
			m_value = null;
		}
		cursor.close();
	}

	public synchronized void setValue(byte[] value) {
		m_value = value;
	}

	public synchronized byte[] getValue() {
		return m_value;
	}

	public long getSequence() {
		return m_sequence;
	}
	
	/**
	 * A null value is written as SQL NULL; the sequence put here is replaced by insertOrUpdate
	 * before any write.
	 */
	private ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME, m_name);
		values.put(COLUMN_SECGROUP, m_secgroup);
		values.put(COLUMN_SEQUENCE, m_sequence);

		if (m_value != null)
			values.put(COLUMN_VALUE, m_value);
		else
			values.putNull(COLUMN_VALUE);

		return values;
	}

	/**
	 * Reads through m_db, inherited from BaseDao, and returns INVALID_SEQUENCE when no row
	 * matches.
	 */
	private long getSequenceFromDB() {

		long currentSequence = INVALID_SEQUENCE;

		String[] selectionArgs = new String[]{m_name, m_secgroup};
		String[] columns = new String[]{COLUMN_SEQUENCE};

		Cursor cursor = m_db.query(TABLE_NAME, columns, QUERY_STRING, selectionArgs, null,null,null);

		if (cursor.moveToFirst())
			currentSequence = cursor.getLong(cursor.getColumnIndex(COLUMN_SEQUENCE));

		cursor.close();

		return currentSequence;
	}

	/**
	 * Inserts when no row exists, otherwise updates on an exact sequence match. Trace: stored 2
	 * and m_sequence 2 gives a row at 3 and returns 3; stored 2 and m_sequence 1 throws. The
	 * returned value is computed whether or not the insert or update changed a row, but m_sequence
	 * changes only on success.
	 */
	private long insertOrUpdate() throws IllegalArgumentException {

		long newSequence = INITIAL_SEQUENCE;

		ContentValues values = getContentValues();
		long currentSequence = getSequenceFromDB();

		if (currentSequence == INVALID_SEQUENCE)
		{
			values.put(COLUMN_SEQUENCE, newSequence);
			if (m_db.insert(TABLE_NAME, null, values) >= 0) {
				m_sequence = 0;
			}
		}
		else
		{
			if (currentSequence != m_sequence)
			{
				m_logger.e("Invalid dictionary sequence: " + this.toString() + " vs "  + currentSequence);
				throw new IllegalArgumentException("Invalid sequence: " + this.toString() + " vs " + currentSequence);
			}

			newSequence = currentSequence + 1;
			values.put(COLUMN_SEQUENCE, newSequence);
			String[] selectionArgs = new String[]{m_name, m_secgroup};
			if (m_db.update(TABLE_NAME, values, QUERY_STRING, selectionArgs) > 0) {
				m_sequence = newSequence;
			}
		}

		return newSequence;
	}

	@Override
	public synchronized long create() {
		return insertOrUpdate();
	}

	@Override
	public synchronized int update() {
		// The long sequence is narrowed to int.
		return (int) insertOrUpdate();
	}

	@Override
	public synchronized int delete() {
		String[] selectionArgs = new String[]{m_name, m_secgroup};
		// Returns the number of rows removed, 0 or 1 under the primary key.
		return m_db.delete(TABLE_NAME, QUERY_STRING, selectionArgs);
	}


	@Override
	public synchronized void refresh() {

		// Matches on name and secgroup. If no row matches, every field keeps its value.
		String[] selectionArgs = new String[]{m_name, m_secgroup};

		Cursor cursor = m_db.query(TABLE_NAME, null, QUERY_STRING, selectionArgs, null, null, null);

		if (cursor.moveToFirst())
		{
			m_name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
			m_secgroup = cursor.getString(cursor.getColumnIndex(COLUMN_SECGROUP));
			m_value = cursor.getBlob(cursor.getColumnIndex(COLUMN_VALUE));
			m_sequence = cursor.getLong(cursor.getColumnIndex(COLUMN_SEQUENCE));
		}

		cursor.close();
	}

	/**
	 * Declared after its first use, but it is a compile-time constant, so the earlier references
	 * already see its value.
	 */
	private static final String QUERY_STRING = COLUMN_NAME + " = ? AND " + COLUMN_SECGROUP + " = ?";

	/**
	 * Only name is checked for null here.
	 */
	public static synchronized int deleteDictionary(SQLiteDatabase db, String name, String secgroup) {
		if (name == null)
		{
			throw new IllegalArgumentException("Dictionary name cannot be null");
		}

		return db.delete(TABLE_NAME, QUERY_STRING, new String[] { name, secgroup } );
	}

	/**
	 * Returns null when no row exists, when the row's value is null, or when decryption yields
	 * null.
	 */
	public static synchronized Bundle getDictionaryBundle(MASSAndroidDatabaseHelper dbHelper,
			String name,
			String secgroup,
			byte[] aesKey)
	{
		Bundle bundle = null;
		Dictionary dictionary = new Dictionary(dbHelper, name, secgroup);
		MDXDictionaryEncryption encryption = new MDXDictionaryEncryption(aesKey);
		byte[] value = dictionary.getValue();

		if (value != null)
		{
			byte[] decryptedValue = encryption.decrypt(value);

			if (decryptedValue != null)
			{
				bundle = Utils.convertByteArrayToBundle(decryptedValue);
			}
		}

		return bundle;
	}

	/**
	 * Decrypts the incoming Bundle and merges it into the stored decrypted Bundle, or into an
	 * empty Bundle when no value exists, then re-encrypts and writes. Locking on the class makes
	 * this read-modify-write sequential with the other static synchronized methods. Returns the
	 * new sequence as int, which is 0 both for a first insert and for any failure.
	 */
	public static synchronized int editDictionary(MASSAndroidDatabaseHelper dbHelper,
			String name,
			String secgroup,
			byte[] incomingBlob,
			byte[] aesKey)
	{
		int updated = 0;

		if (name == null)
		{
			throw new IllegalArgumentException("Dictionary name cannot be null");
		}

		Dictionary dictionary = new Dictionary(dbHelper, name, secgroup);
		MDXDictionaryEncryption encryption = new MDXDictionaryEncryption(aesKey);

		byte[] updatedBlob = null;

		try {
			byte[] incrementalBlob = encryption.decrypt(incomingBlob);
			if (incrementalBlob != null) {

				Bundle incomingBundle = Utils.convertByteArrayToBundle(incrementalBlob);

				byte[] existingBlob = dictionary.getValue();

				Bundle existingBundle = null;
				if (existingBlob == null) {
					existingBundle = new Bundle();
				} else {
					// When the stored value cannot be decrypted, nothing is written, so the
					// undecryptable data is left as it is.
					byte[] decryptedBytes = encryption.decrypt(existingBlob);
					if (decryptedBytes != null) {
						existingBundle = Utils.convertByteArrayToBundle(decryptedBytes);
					} else {
						m_logger.e("Decrypting existing blob failed! name=" + name + ", securityGroup=" + secgroup);
					}
				}
				
				if (existingBundle != null)
				{
					// Keys in the incoming Bundle overwrite keys of the same name; keys it lacks
					// are kept.
					existingBundle.putAll(incomingBundle);
					updatedBlob = Utils.convertBundleToByteArray(existingBundle);
					dictionary.setValue(encryption.encrypt(updatedBlob));
					updated = dictionary.update();
				}
			} else {
				m_logger.e("Decrypting incoming blob failed! name=" + name + ", securityGroup=" + secgroup);			
			}
		}
		catch(Exception e)
        {
        	m_logger.e("Exception caught while editing dictionary", e);
        }

		return updated;
	}

	/**
	 * Writes the caller's value against the caller's expected sequence; a mismatch throws
	 * IllegalArgumentException to the caller.
	 */
	public static synchronized long updateDictionary(MASSAndroidDatabaseHelper dbHelper,
			String name,
			String secgroup,
			byte[] value,
			long sequence)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("Dictionary name cannot be null");
		}

		Dictionary dictionary = new Dictionary(dbHelper, name, secgroup, value, sequence);
		return dictionary.update();
	}

	/**
	 * Empties the whole table and every notification row; the profileId argument is not used to
	 * filter.
	 */
	public static synchronized void onDeleteProfile(SQLiteDatabase db, int profileId)
	{
		db.execSQL("DELETE FROM " + TABLE_NAME);
		DictionaryNotification.deleteAll(db);
	}

	public static boolean isReadOnly(String name) {
		boolean res = false;
		for(String n : readOnlyDictionaries) {
			if(n.equals(name)) {
				res = true;
				break;
			}
		}
		return res;
	}

	public static boolean isSpecialDictionary(String name) {
		boolean res = false;
		for(String n : specialDictionaries) {
			if(n.equals(name)) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Returns true unless all of these hold: the enrollment is not MDM-only, the name is the
	 * credentials dictionary, and the calling package's signature does not match this app's
	 * signature.
	 */
	public static boolean isSpecialDictionaryAccessAllowed(Context context, String name, String calleePackage) {
		boolean isAllowed = true;

		if (!MDXProvider.isMDMOnlyEnrollment(context) && MDXCredentialsDictionary.isMDXCredentialsDictionary(name)) {
			PackageManager pm = context.getPackageManager();
			String homePackageName = context.getPackageName();

			if (pm.checkSignatures(homePackageName, calleePackage) != PackageManager.SIGNATURE_MATCH) {
				isAllowed = false;
			}
		}

		return isAllowed;
	}

	/**
	 * Returns true when a non-empty dictionary name is given and create reports a non-negative
	 * result.
	 */
	public static boolean addNotification(MASSAndroidDatabaseHelper helper, String calleePackage, String dictionaryName, String securityGroup) {
		if(!TextUtils.isEmpty(dictionaryName))
		{
			DictionaryNotification notification = new DictionaryNotification(helper, calleePackage, securityGroup, dictionaryName);
			if (notification.create() >= 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only when a non-empty name is given and at least one notification row was
	 * deleted.
	 */
	public static boolean removeNotification(MASSAndroidDatabaseHelper helper, String packageName, String name) {
		if(!TextUtils.isEmpty(name)) {
			SQLiteDatabase db = helper.getWritableDatabase();
			return DictionaryNotification.delete(db, packageName, name) > 0;
		}
		return false;
	}
}
