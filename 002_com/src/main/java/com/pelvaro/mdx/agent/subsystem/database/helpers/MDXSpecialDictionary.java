package com.pelvaro.mdx.agent.subsystem.database.helpers;

import android.content.Context;
import android.os.Bundle;

import com.pelvaro.mdx.agent.Logger;
import com.pelvaro.mdx.agent.subsystem.MDXAgent;
import com.pelvaro.mdx.agent.subsystem.Utils;
import com.pelvaro.mdx.agent.subsystem.database.dao.Dictionary;
import com.pelvaro.mdx.lib.MDXDictionaryEncryption;

import java.util.Arrays;

/**
 * The Class MDXSpecialDictionary.
 */
public abstract class MDXSpecialDictionary {

    private static Logger m_logger = Logger.getLogger(MDXSpecialDictionary.class);

    /**
     * Initialize all the special dictionaries managed by the agent.
     */
    public static void initialize(Context context) {
        MDXUserDictionary.initialize(context);
        MDXCredentialsDictionary.initialize(context);
    }

    /**
     * Get the bytes associated with the tag name from the secret vault.
     */
    public static byte[] getBytes(Context context, String tag) {
        byte[] rc;
        rc = MDXAgent.agent.secretVaultAPIs().getGenericVaultValue(context, tag);
        return rc;
    }

    /**
     * Save the specified raw byte array into the vault with the specified tag.
     */
    public static void saveBytes(Context context, byte[] vdata, String tag) {
        MDXAgent.agent.secretVaultAPIs().setGenericVaultValue(context, tag, vdata);
    }

    /**
     * Get the actual dictionary from the database and use the encryption service to unwrap
     * the payload, then marshal the data to create the private bundle.
     */
	public static Bundle updateBundleFromDictionary(Dictionary dictionary, MDXDictionaryEncryption encryptionService) {
		// Both a missing value and a failed decrypt produce a new empty Bundle, so callers never
		// receive null.
		byte[] encryptedData = dictionary.getValue();
	    byte[] marshalledData = (encryptedData != null) ? encryptionService.decrypt(encryptedData) : null;
		return (marshalledData != null) ? Utils.convertByteArrayToBundle(marshalledData) : new Bundle();
	}

	/**
	 * Update the specified dictionary object backed by the database with the data from the
	 * bundle, using the encryption service to wrap the data.
	 */
	public static void updateDictionaryFromBundle(Dictionary dictionary, Bundle bundle, MDXDictionaryEncryption encryptionService) {
		// The order matters: encrypt, store in the object, then persist with update. The scrubbing
		// below must come after encrypt, since encrypt reads marshalledData.
		byte[] marshalledData = Utils.convertBundleToByteArray(bundle);
	    dictionary.setValue(encryptionService.encrypt(marshalledData));
	    /* Update the database with the information */
	    dictionary.update();
	    /* Scrub the temporaries if we are dealing with credentials */
	    if (MDXCredentialsDictionary.isMDXCredentialsDictionary(dictionary.m_name)) {
		    // The bytes are parsed back into a separate Bundle only so the password array taken
		    // from it can be zeroed.
		    Bundle checker = Utils.convertByteArrayToBundle(marshalledData);
		    byte[] passwordData = checker.getByteArray(MDXCredentialsDictionary.KEY_PASSWORD);
		    if (passwordData != null) {
		    	Arrays.fill(passwordData, (byte) 0);
		    }
		    Arrays.fill(marshalledData, (byte) 0);		    
	    }
	}

    /**
     * Obtain the specific dictionary associated with the tag. A copy of the dictionary
     * is created with the specified security group, then the named dictionary is marshalled
     * to a byte array and a copy is enciphered and then stored in the dictionary.
     *
     * @return the dictionary
     */
    public static Dictionary getSpecialDictionary(Context context, String tag, String securityGroup, byte[] key) {
		// Dispatches on the dictionary name. A tag that matches neither special dictionary returns
		// null.
		if (MDXCredentialsDictionary.isMDXCredentialsDictionary(tag)) {
			return MDXCredentialsDictionary.getCredentialsDictionary(context, securityGroup, key);
		} else if (MDXUserDictionary.isMDXUserDictionary(tag)){
			return MDXUserDictionary.getUserDictionary(context, securityGroup, key);
		}
		/* If the tag is not understood, then return null */
		return null;
    }

    /**
     * Clear all the dictionary bundles of their lingering temporary data.
     */
    public static void clearDictionaryBundles() {
	    // The null checks cover a bundle whose initialize never ran. After clearing, getters such
	    // as getPassword return null until initialize reloads the bundle.
	    if (MDXUserDictionary.dictionaryBundle != null) {
	    	MDXUserDictionary.dictionaryBundle.clear();
	    }
	    if (MDXCredentialsDictionary.dictionaryBundle != null) {
	    	MDXCredentialsDictionary.dictionaryBundle.clear();
	    }
    }

}
