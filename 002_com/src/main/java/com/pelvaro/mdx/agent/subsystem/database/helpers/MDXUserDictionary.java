/*
 * Keeps a set of user attributes (user name, enrollment user name, shared-device flag, LDAP
 * attributes and ids) in a static in-memory Bundle and mirrors it to one encrypted dictionary
 * entry in the database. initialize has to run first. It loads the stored half key and salt, or
 * regenerates both and drops the old entry, then builds the encryption and fills the bundle from
 * storage. Most setters compare the new value with the bundle, write it into the bundle, and then
 * persist the whole bundle again through updateDictionaryFromBundle. enableSimpleEncryption
 * re-reads the bundle, deletes the stored entry, and rewrites it under a key derived from the
 * package name. All fields are static, so every caller shares one bundle and one encryption
 * object.
 */
package com.pelvaro.mdx.agent.subsystem.database.helpers;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.Utils;
import com.pelvaro.mdx.agent.subsystem.database.MASSAndroidDatabaseHelper;
import com.pelvaro.mdx.agent.subsystem.database.dao.Dictionary;
import com.pelvaro.mdx.lib.MDXDictionaryEncryption;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MDXUserDictionary extends MDXSpecialDictionary {
	private static Logger m_logger = Logger.getLogger(MDXUserDictionary.class);
	public static final String DICTIONARY_NAME = "MDXUserDictionary";
	private static final String SALT_KEY = "UserDictionarySalt";
	private static final String DICTIONARY_HALF_KEY = "UserDictionaryHalfKey";
	private static final String DICTIONARY_SECURITY_GROUP = "MDXUserDictionarySecurityGroup";

	private static final String KEY_USERNAME = "UserName";
	private static final String KEY_ENROLLMENT_USERNAME = "EnrollmentUserName";
	private static final String KEY_SHARED_DEVICE_ENABLED = "SharedDeviceEnabled";
	private static final String KEY_SERVER_TYPE = "ServerType";
	private static final String KEY_USER_PRINCIPAL_NAME = "userprincipalname";

	private static final String KEY_USER_ID = "userId";
	private static final String KEY_CUSTOMER_ID = "customerId";
	private static final String KEY_DEVICE_ID = "deviceId";

	/**
	 * These are byte lengths for the stored half key and salt. If a stored value has any other
	 * length, both values are regenerated.
	 */
	private static final int KEY_SIZE = 128;
	private static final int SALT_SIZE = 128;

	/**
	 * These are set by initialize and replaced by enableSimpleEncryption. The bundle is the
	 * working copy, and every persist rewrites the stored entry from it.
	 */
	private static MASSAndroidDatabaseHelper helper;
	private static Dictionary dictionary;
	public static Bundle dictionaryBundle;
	private static MDXDictionaryEncryption mdxDictionaryEncryption;

	public MDXUserDictionary() {
	}

	public static void initialize(Context context) {
		helper = MASSAndroidDatabaseHelper.getHelper(context);
		byte[] halfKey = null;
		byte[] salt = null;

		halfKey = getBytes(context, DICTIONARY_HALF_KEY);
		salt = getBytes(context, SALT_KEY);

		// If either value is missing or has the wrong length, both are replaced together. The
		// stored entry is then deleted, so the bundle loaded below only ever sees data written
		// under the new key.
		if (halfKey == null || salt == null || halfKey.length != KEY_SIZE || salt.length != SALT_SIZE) {
			// Create new Key and delete Old Dictionary
			SecureRandom random = new SecureRandom();	
			halfKey = new byte[KEY_SIZE];
			salt = new byte[SALT_SIZE];
			
			random.nextBytes(halfKey);
			random.nextBytes(salt);
			
			saveBytes(context, halfKey, DICTIONARY_HALF_KEY);
			saveBytes(context, salt, SALT_KEY);

			Dictionary.deleteDictionary(helper.getWritableDatabase(), DICTIONARY_NAME, DICTIONARY_SECURITY_GROUP);
		}

		// The key depends on the half key, the salt and the security group name. The encryption
		// object is built from it before the array is zeroed below.
		byte[] encKey = MDXDictionaryEncryption.buildKey(halfKey, salt, DICTIONARY_SECURITY_GROUP);
		dictionary = new Dictionary(helper, DICTIONARY_NAME, DICTIONARY_SECURITY_GROUP);
		mdxDictionaryEncryption = new MDXDictionaryEncryption(encKey);
		// Remove data from intermediate memory after generating encKey. However this life still depends upon garbage collection.
		Arrays.fill(encKey, (byte) 0);

		// Initialize In-Memory bundle from the saved dictionary
		dictionaryBundle = updateBundleFromDictionary(dictionary, mdxDictionaryEncryption);
	}
	
	/**
	 * The order of steps matters here. The bundle must be read with the current encryption before
	 * the stored entry is deleted and before mdxDictionaryEncryption is replaced; only then is it
	 * written back under the package-derived key.
	 */
	public static void enableSimpleEncryption(Context context) {
		// Refresh the in-memory dictionaryBundle from the saved dictionary
		dictionaryBundle = updateBundleFromDictionary(dictionary, mdxDictionaryEncryption);
		
		Dictionary.deleteDictionary(helper.getWritableDatabase(), DICTIONARY_NAME, DICTIONARY_SECURITY_GROUP);
		
		// Update Dictionary Object and encryption with SimpleEncryption
		byte[] encKey = MDXDictionaryEncryption.generateStaticEncKey(context.getPackageName());
		mdxDictionaryEncryption = new MDXDictionaryEncryption(encKey);
		dictionary = new Dictionary(helper, DICTIONARY_NAME, DICTIONARY_SECURITY_GROUP);
		// Remove data from intermediate memory after generating encKey. However this life still depends upon garbage collection.
		Arrays.fill(encKey, (byte) 0);
		
		// Update new dictionary from memory dictionaryBundle
		updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);
	}

	// Attributes
	public static void setEnrollmentUserName(String enrollmentUserName) {
		// Null is treated as an empty string. Setting null when nothing is stored therefore
		// compares equal to the default and writes nothing.
		enrollmentUserName = (enrollmentUserName == null) ? "" : enrollmentUserName;
		
		// The value is written and re-encrypted only when it actually changes. Repeating the same
		// name costs no database write.
		if (!enrollmentUserName.equals(MDXUserDictionary.getEnrollmentUserName()))
		{
			dictionaryBundle.putString(KEY_ENROLLMENT_USERNAME, enrollmentUserName);
			updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);		
		}
	}

	private static String getEnrollmentUserName() {
		return dictionaryBundle.getString(KEY_ENROLLMENT_USERNAME, "");
	}

	public static void setUserName(String userName) {
		userName = (userName == null) ? "" : userName;
		
		// Changing to an empty name is logged as a shared-device logoff, and any non-empty name as
		// a logon.
		if (!userName.equals(MDXUserDictionary.getUserName())) 
		{
			// Shared Devices
			if (TextUtils.isEmpty(userName)) {
				m_logger.i("SharedDevice logoff");
			} else {
				m_logger.i("SharedDevice logon");
			}
			dictionaryBundle.putString(KEY_USERNAME, userName);
			updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);
		}
	}

	public static String getUserName() {
		return dictionaryBundle.getString(KEY_USERNAME, "");
	}

	public static void setSharedDeviceMode(boolean sharedDevice) {
		if ( sharedDevice != getSharedDeviceMode() )
		{
			m_logger.i("SharedDevice Mode = " + sharedDevice);

			dictionaryBundle.putBoolean(KEY_SHARED_DEVICE_ENABLED, sharedDevice);
			updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);		
		}
	}

	public static boolean getSharedDeviceMode() {
		// Returns false when the flag has never been stored.
		return dictionaryBundle.getBoolean(KEY_SHARED_DEVICE_ENABLED);
	}

	public static boolean isMDXUserDictionary(String tableName)
	{
		return DICTIONARY_NAME.equals(tableName);
	}

	/**
	 * Builds a Dictionary object for the given security group, or for the default group when that
	 * is empty. When a key is supplied, the whole current bundle is serialized, encrypted with
	 * that key and set as the object's value, and the caller's key array is then zeroed. With a
	 * null key, the object is returned with no value set.
	 */
	public static Dictionary getUserDictionary(Context context, String securityGroup, byte[] encryptionKey) {
		String szSecurityGroup = TextUtils.isEmpty(securityGroup) ? DICTIONARY_SECURITY_GROUP : securityGroup;
		Dictionary userDictionary = new Dictionary(helper, DICTIONARY_NAME, szSecurityGroup);
		byte[] bundleBytes = Utils.convertBundleToByteArray(dictionaryBundle);
		if (encryptionKey != null) {
			MDXDictionaryEncryption encryption = new MDXDictionaryEncryption(encryptionKey);
			byte[] bundleEncBytes = encryption.encrypt(bundleBytes);
			Arrays.fill(encryptionKey, (byte) 0);
			userDictionary.setValue(bundleEncBytes);
		}
		return userDictionary;
	}

	/**
	 * Parses comma-separated key=value pairs into the bundle, with keys lower-cased and values
	 * kept as given. For example, "Dept=Sales,Title=A\,B" stores dept=Sales and title=A,B. A null
	 * input does nothing. When at least one pair was stored, the bundle is persisted once after
	 * the loop.
	 */
	public static void setLdapAttributes(String value)
	{
		m_logger.i("setLdapAttributes = " + value);
		Map<String, String> keyValues = new HashMap<>();
		if(value!=null)
		{
			boolean isAttributeUpdated = false;
			// Attributes are comma separated key=value pairs; a comma inside a value is escaped with a backslash,
			// e.g. key1=value1,key2=part1\,part2

			value = value.replace("&quot;", "\""); // remove xml sequences
			value = value.replace("\\\\", "\\");   // replace \\ with \
			
			// extract values after splitting with regex: comma not preceded by backslash
			for(String currentEntry : value.split("(?<!\\\\),"))
			{
				currentEntry = currentEntry.replace("\\,",","); // unescape commas inside the value
				
				// final split with unreplaced equals
				String [] splittedValues = currentEntry.split("=",-1);

				if(splittedValues.length == 2)
				{
					String key = splittedValues[0];
					String attributeNewValue = splittedValues[1];

					dictionaryBundle.putString(key.toLowerCase(), attributeNewValue);
					isAttributeUpdated = true;
				}
				else
				{
					m_logger.w("Not a key-value pair of attributes: " + Arrays.toString(splittedValues));
				}
			}

			if(isAttributeUpdated)
			{
				updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);						
			}
		}
	}
	
	public static void setUserId(String userId) {
		// Null or empty ids are ignored, so this setter never clears a stored id. The same rule
		// holds for the customer and device ids below.
		if( !TextUtils.isEmpty(userId) && !getLDUserId().equals(userId)){
			dictionaryBundle.putString(KEY_USER_ID, userId);
			updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);		
		}
	}
	
	public static void setLDCustomerId(String customerId){
		if(!TextUtils.isEmpty(customerId) && !getLDCustomerId().equals(customerId)){
			dictionaryBundle.putString(KEY_CUSTOMER_ID, customerId);
			updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);		
		}
	}
	
	public static void setLDDeviceId(String deviceId){
		if(!TextUtils.isEmpty(deviceId) && !getLDDeviceId().equals(deviceId)){
			// Only the in-memory bundle is updated here; it is persisted with the next dictionary update.
			dictionaryBundle.putString(KEY_DEVICE_ID, deviceId);		
		}
	}

	private static String getLDUserId(){
		return dictionaryBundle.getString(KEY_USER_ID, "");
	}
	
	private static String getLDCustomerId(){
		return dictionaryBundle.getString(KEY_CUSTOMER_ID, "");
	}
	
	private static String getLDDeviceId(){
		return dictionaryBundle.getString(KEY_DEVICE_ID, "");
	}
	

}
