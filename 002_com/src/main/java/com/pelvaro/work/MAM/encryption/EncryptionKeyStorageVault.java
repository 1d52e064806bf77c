/*
 * Keeps one app's encryption secrets in the entropy vault as three items: two encrypted secrets
 * and the random secret that carries the key and both IVs. storeSecrets reuses the stored random
 * secret when its length fits the version 2 layout and otherwise makes a new one with WorxCrypto.
 * It then encrypts both data arrays through EncryptionSecrets and writes all three items.
 * retrieveSecrets reads the same three items and decrypts them, and eraseStoredSecrets deletes
 * them. All three build item names with getItemName, so they reach the same entries only when
 * given the same profile id and app name.
 */
package com.pelvaro.work.MAM.encryption;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.exception.InvalidEntropyException;

public class EncryptionKeyStorageVault implements EncryptionKeyStorage
{
	/**
	 * Each prefix names one of the three items kept per profile and app; changing one leaves
	 * secrets already stored under the old name unreachable.
	 */
	private static final String HIDDEN_KEY_1_PREFIX = "EncryptionKeys-1-";
	private static final String HIDDEN_KEY_2_PREFIX = "EncryptionKeys-2-";
	private static final String RANDOM_HIDDEN_KEY_PREFIX = "EncryptionKeys-3-";

	private Context m_context;
	private Logger m_logger = new Logger(EncryptionKeyStorageVault.class.getName());

	public EncryptionKeyStorageVault(Context context)
	{
		m_context = context;
	}
	
	// If you submit a password policy, (so, if user entropy is enabled),
	// and the vault is not open, this returns false.
	
	public boolean isReady() 
	{
		m_logger.i("User entropy enabled " + GenericSecretVault.getUserEntropyEnabled(m_context));
		// Short-circuits, so EntropySecretVault.isOpen is consulted only when user entropy is
		// enabled; with entropy disabled this is true whatever the vault state.
		boolean useEntropy = ((!GenericSecretVault.getUserEntropyEnabled(m_context)) || EntropySecretVault.isOpen());
		return useEntropy;
	}

	public byte[][] retrieveSecrets(int profileId, String appName) 
	{
		m_logger.d("Retrieving secrets");
		byte[][] ret = null;
		try 
		{
			byte[] encsecret1 = EntropySecretVault.getValue(m_context, getItemName(HIDDEN_KEY_1_PREFIX, profileId, appName));
			byte[] encsecret2 = EntropySecretVault.getValue(m_context, getItemName(HIDDEN_KEY_2_PREFIX, profileId, appName));
			byte[] randomsecret = EntropySecretVault.getValue(m_context, getItemName(RANDOM_HIDDEN_KEY_PREFIX, profileId, appName));
			// One missing item means nothing is decrypted and null is returned.
			if ((encsecret1 != null) && (encsecret2 != null) && (randomsecret != null)) 
			{
				// Null comes back here when the random secret's length fits no known version;
				// retrieveDecryptedSecret also gives null if either decryption fails.
				EncryptionSecrets secrets = EncryptionSecrets.createFromEncryptedData(encsecret1, encsecret2, randomsecret, profileId, appName);
				if (secrets != null) 
				{
					ret = secrets.retrieveDecryptedSecret();
				}
			}
		}
		catch(InvalidEntropyException ie)
		{
			// We don't expect this.
			m_logger.e("Exception in retrieveSecrets", ie);
		}
		return ret;
	}

	public void storeSecrets(int profileId, String appName, byte[] data1, byte[] data2) 
	{
		m_logger.i("Storing secrets");
		boolean success = false;
		try 
		{
			// Version 2 needs a 32-byte key plus two 16-byte IVs, 64 bytes. A stored version 1
			// secret is 48 bytes, so it fails the check below and is replaced, moving this app to
			// version 2.
			int randomSecretLength = EncryptionSecrets.getRandomSecretLength(2); // use the latest length
			byte[] randomSecret = EntropySecretVault.getValue(m_context, getItemName(RANDOM_HIDDEN_KEY_PREFIX, profileId, appName));
			if ((randomSecret == null) || (randomSecret.length != randomSecretLength)) 
			{
				randomSecret = new byte[randomSecretLength];
				// On failure nothing is written and the method returns before the final success or
				// failure log.
				boolean result = WorxCrypto.fillWithRandom(randomSecret);
				if (!result) 
				{
					m_logger.e("storeSecrets: filling with random secret failed!");
					return;
				}
			}

			EncryptionSecrets secrets = EncryptionSecrets.createFromUnencryptedData(data1, data2, randomSecret);
			if (secrets != null) 
			{
				// Set first so the &= chain records a false from any write; &= does not
				// short-circuit, so all three writes are still attempted.
				success=true;

				success &= EntropySecretVault.setValue(m_context, getItemName(HIDDEN_KEY_1_PREFIX, profileId, appName), secrets.getEncryptedSecret1());
				success &= EntropySecretVault.setValue(m_context, getItemName(HIDDEN_KEY_2_PREFIX, profileId, appName), secrets.getEncryptedSecret2());
				success &= EntropySecretVault.setValue(m_context, getItemName(RANDOM_HIDDEN_KEY_PREFIX, profileId, appName), secrets.getRandomSecret());
			}
		}
		catch(InvalidEntropyException ie)
		{
			// We don't expect this.
			m_logger.e("Exception in storeSecrets", ie);
		}

		if (success) 
		{
			m_logger.d("storeSecrets: succeeded");
		} 
		else 
		{
			m_logger.w("storeSecrets: failed");
		}
	}

	public void eraseStoredSecrets(int profileId, String unused, String appName) 
	{
		m_logger.i("Erasing stored secrets");

		try
		{
			EntropySecretVault.deleteItem(m_context, getItemName(HIDDEN_KEY_1_PREFIX, profileId, appName));
			EntropySecretVault.deleteItem(m_context, getItemName(HIDDEN_KEY_2_PREFIX, profileId, appName));
			EntropySecretVault.deleteItem(m_context, getItemName(RANDOM_HIDDEN_KEY_PREFIX, profileId, appName));
		}
		catch(InvalidEntropyException ie)
		{
			// We don't expect this.
			m_logger.e("Exception in eraseStoredSecrets", ie);
		}
	}

	private String getItemName(String prefix, int profileId, String appName) 
	{
		// For example prefix "EncryptionKeys-1-", profile 5 and app "mail" give
		// "EncryptionKeys-1-5-mail".
		return (prefix + profileId + "-" + appName);
	}
}
