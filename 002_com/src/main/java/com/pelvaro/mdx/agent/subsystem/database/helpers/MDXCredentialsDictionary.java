/*
 * Keeps the gateway certificate, certificate password and user password in one Bundle that is
 * stored encrypted in a database-backed Dictionary. initialize must run first. It loads or creates
 * the half key and salt, derives the key, and decrypts the stored Bundle into the static fields
 * that every getter and setter uses. Each setter writes through to the database only when the
 * value changes, and getCredentialsDictionary hands out a copy of the Bundle encrypted under a key
 * the caller supplies.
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

public class MDXCredentialsDictionary extends MDXSpecialDictionary {

	public MDXCredentialsDictionary() {
		
	}
	
	public static Dictionary dictionary;
	public static MDXDictionaryEncryption mdxDictionaryEncryption;
	public static MASSAndroidDatabaseHelper helper = null; 
	public static Bundle dictionaryBundle;
	
	public static final String DICTIONARY_NAME = "MDXCredentialsDictionary";
	private static final String DICTIONARY_SECURITY_GROUP = "MDXCredentialsDictionarySecurityGroup";
	private static final String DICTIONARY_HALF_KEY = "MDXCredentialsDictionaryHalfKey";
	private static final String SALT_KEY = "MDXCredentialsDictionarySalt";

	private static final int KEY_SIZE = 128;
	private static final int SALT_SIZE = 128;

	private static final String KEY_GATEWAYCERT = "gatewayCertP12";
	private static final String KEY_GATEWAYCERT_PASSWORD = "gatewayCertPassword";
	
	public final static String KEY_PASSWORD = "password";
	

	private static Logger m_logger = Logger.getLogger(MDXCredentialsDictionary.class);
	
	/**
	 * Load or create the half key and salt, then open and decrypt the credentials dictionary.
	 */
	public static void initialize(Context context) {
		helper = MASSAndroidDatabaseHelper.getHelper(context);
		
		byte[] input = getBytes(context, DICTIONARY_HALF_KEY);
		byte[] romBytes = getBytes(context, SALT_KEY);
		// KEY_SIZE and SALT_SIZE count bytes, so both stored values must be exactly 128 bytes
		// long. If either is absent or has another length, both are replaced with fresh random
		// bytes and saved.
		if ((input == null) || (romBytes == null) || (input.length != KEY_SIZE) || (romBytes.length != SALT_SIZE)) {
			SecureRandom random = new SecureRandom();
			input = new byte [KEY_SIZE];
			romBytes = new byte [SALT_SIZE];
			random.nextBytes(input);
			random.nextBytes(romBytes);
			saveBytes(context, input, DICTIONARY_HALF_KEY);
			saveBytes(context, romBytes, SALT_KEY);
			
			// The old stored dictionary was encrypted with a key derived from the replaced values,
			// so it is deleted.
			Dictionary.deleteDictionary(helper.getWritableDatabase(), DICTIONARY_NAME, DICTIONARY_SECURITY_GROUP);
		}
		
		byte[] key = MDXDictionaryEncryption.buildKey(input, romBytes, DICTIONARY_SECURITY_GROUP);
		
		Dictionary dict = new Dictionary(helper, DICTIONARY_NAME, DICTIONARY_SECURITY_GROUP);
	    
		MDXDictionaryEncryption userDictionaryEncryption = new MDXDictionaryEncryption(key);
		// The local key array is zeroed once the encryption object has been built from it.
		Arrays.fill(key, (byte) 0);
		
	    Bundle bundle = updateBundleFromDictionary(dict, userDictionaryEncryption);
		
		// The static state is assigned only after decryption, so all three fields change together.
		dictionary = dict;
		mdxDictionaryEncryption = userDictionaryEncryption;
		dictionaryBundle = bundle;
	}
	
	public static void setGatewayCert(byte[] gatewayCertBase64) {
		if (gatewayCertBase64 == null)
			m_logger.i("cert is null");
		// Arrays.equals treats two nulls as equal, so a null value over an absent one causes no
		// write. Any change re-encrypts and stores the whole Bundle.
		if (!Arrays.equals(gatewayCertBase64, getGatewayCert())) {
			dictionaryBundle.putByteArray(KEY_GATEWAYCERT, gatewayCertBase64);
		    updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);
		}
    }

    public static byte[] getGatewayCert() {
    	return dictionaryBundle.getByteArray(KEY_GATEWAYCERT);
    }
    
    public static void setGatewayCertPassword(char[] gatewayCertPasswordBase64) {
    	if (gatewayCertPasswordBase64 == null)
			m_logger.i("certPassword is null");
    	// Uses the same change check as setGatewayCert, comparing char arrays.
    	if (!Arrays.equals(gatewayCertPasswordBase64, getGatewayCertPassword())) {
			dictionaryBundle.putCharArray(KEY_GATEWAYCERT_PASSWORD, gatewayCertPasswordBase64);
		    updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);
		}
    }

    public static char[] getGatewayCertPassword() {
    	return dictionaryBundle.getCharArray(KEY_GATEWAYCERT_PASSWORD);
    }
    
	public static void setPassword(byte[] password) {
		if (password == null) {
			m_logger.i("Password is null");
		}
		if (!Arrays.equals(password, getPassword())) {
			dictionaryBundle.putByteArray(KEY_PASSWORD, password);
	    	updateDictionaryFromBundle(dictionary, dictionaryBundle, mdxDictionaryEncryption);
		}		
	}

	public static byte[] getPassword() {
		byte[] result = dictionaryBundle.getByteArray(KEY_PASSWORD);
		if (result == null)
			m_logger.i(" get password is null");
		return result;
	}

	public static boolean isMDXCredentialsDictionary(String name) {
		return DICTIONARY_NAME.equals(name);
	}

	public static Dictionary getCredentialsDictionary(Context context, String name, byte[] key) {
		// A null or empty name becomes the empty security group.
		if (TextUtils.isEmpty(name))
			name = "";
		Dictionary result = new Dictionary(helper, DICTIONARY_NAME, name);
		byte[] marshalledData = Utils.convertBundleToByteArray(dictionaryBundle);
		if (key != null) {
			byte[] encryptedData = new MDXDictionaryEncryption(key).encrypt(marshalledData);
			// The caller's key array is zeroed after use. Without a key, the returned dictionary
			// has no value set, and nothing here calls update on it.
			Arrays.fill(key, (byte) 0);
			result.setValue(encryptedData);
		}
		return result;
	}
}
