/*
 * Holds a pair of secrets encrypted under one key and two IVs, all cut from a single random secret
 * whose length picks the version. Version 1 uses a 16-byte key with AES/CBC/PKCS5Padding from the
 * Java Cipher API. Version 2 uses a 32-byte key with the native routine in WorxCrypto.
 * createFromUnencryptedData encrypts a fresh pair, while createFromEncryptedData wraps stored
 * ciphertext for a later retrieveDecryptedSecret. calculateKey hashes user entropy, a hidden key
 * and, for version 2, the package name into key material.
 */
package com.pelvaro.work.MAM.encryption;

import com.pelvaro.work.log.Logger;

import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionSecrets
{
	private static final Logger m_logger = Logger.getLogger( EncryptionSecrets.class );

	private byte[] encsecret1;
	private byte[] encsecret2;
	private byte[] randomsecret;
	/**
	 * Set only from the random secret's length; it selects key length, IV length and the cipher
	 * path in encryptOrDecrypt.
	 */
	private int encryptionVersion;
	/**
	 * vaultName and profileId are filled only by createFromEncryptedData and stay null and 0
	 * otherwise.
	 */
	private String vaultName;
	private int profileId;

	static int getRandomSecretLength(int encryptionVersion) {
		// Layout is key, then IV1, then IV2: version 1 gives 16 + 2*16 = 48 bytes, version 2 gives
		// 32 + 2*16 = 64, and any other version gives 0.
		return (getKeyLength(encryptionVersion) + 2 * getIvLength(encryptionVersion));
	}

	// The version is derived from the random secret's length.
	// If the length matches no known version, 0 is returned, indicating failure.

	static int getRandomSecretVersion(byte[] randomSecret) {
        if (randomSecret.length == getRandomSecretLength(2)) {
            return 2;
        }
        if (randomSecret.length == getRandomSecretLength(1)) {
            return 1;
        }
        return 0;
    }

	private EncryptionSecrets(int version) {
        this.encryptionVersion = version;
    }

	public static EncryptionSecrets createFromUnencryptedData(byte[] data1, 
																byte[] data2, 
																byte[] randomSecret) {

		int randomSecretVersion = getRandomSecretVersion(randomSecret);
		if (randomSecretVersion == 0) {
		    return null;
        }
		int keyLength = getKeyLength(randomSecretVersion);
		int ivLength = getIvLength(randomSecretVersion);

		EncryptionSecrets secrets = new EncryptionSecrets(randomSecretVersion);

		// For a 64-byte version 2 secret: key is bytes 0-31, iv1 bytes 32-47, iv2 bytes 48-63.
		byte[] encryptionKey = Arrays.copyOfRange(randomSecret, 0, keyLength);
		byte[] iv1 = Arrays.copyOfRange(randomSecret, keyLength, keyLength + ivLength);
		byte[] iv2 = Arrays.copyOfRange(randomSecret, keyLength + ivLength, keyLength + 2 * ivLength);

		byte[] encsecret1 = secrets.encryptOrDecrypt(data1, Cipher.ENCRYPT_MODE, encryptionKey, iv1);
		byte[] encsecret2 = secrets.encryptOrDecrypt(data2, Cipher.ENCRYPT_MODE, encryptionKey, iv2);
		// If either encryption returns null the whole object is dropped, so a half-filled pair is
		// never handed out.
		if ((encsecret1 == null) || (encsecret2 == null)) {
		    return null;
        }

        secrets.encsecret1 = encsecret1;
        secrets.encsecret2 = encsecret2;
        // Kept so the caller can store it beside the ciphertexts, which cannot be decrypted
        // without it.
        secrets.randomsecret = randomSecret;

		return secrets;
	}

	public static EncryptionSecrets createFromEncryptedData(byte[] encsecret1,
															byte[] encsecret2,
															byte[] randomsecret,
															int profileId,
															String vaultName) {

		// Nothing is decrypted here; bad ciphertext shows up only when retrieveDecryptedSecret
		// returns null.
		int randomSecretVersion = getRandomSecretVersion(randomsecret);
		if (randomSecretVersion == 0) {
            return null;
        }

		EncryptionSecrets secrets = new EncryptionSecrets(randomSecretVersion);
		secrets.encsecret1 = encsecret1;
		secrets.encsecret2 = encsecret2;
		secrets.randomsecret = randomsecret;
		secrets.profileId = profileId;
		secrets.vaultName = vaultName;

		return secrets;
	}

	public byte[] getEncryptedSecret1() {
	    return encsecret1;
    }
    public byte[] getEncryptedSecret2() {
	    return encsecret2;
    }
    public byte[] getRandomSecret() {
	    return randomsecret;
    }
    public int getEncryptionVersion() {
	    return encryptionVersion;
    }
    public String getVaultName() {
        return vaultName;
    }
    public int getProfileId() {
        return profileId;
    }

	public boolean isSecretsInvalid() {
		// Also true when the random secret's length does not fit the key-plus-two-IV layout of the
		// recorded version.
		return ((encsecret1 == null) || (encsecret2 == null) || (randomsecret == null) || (randomsecret.length != getRandomSecretLength(encryptionVersion)));
	}

	public byte[][] retrieveDecryptedSecret() {

		// Slices the key and IVs exactly as createFromUnencryptedData does; the two must stay in
		// step or stored secrets stop decrypting.
		int keyLength = getKeyLength(encryptionVersion);
		int ivLength = getIvLength(encryptionVersion);

		byte[] encryptionKey = Arrays.copyOfRange(randomsecret, 0, keyLength);
		byte[] iv1 = Arrays.copyOfRange(randomsecret, keyLength, keyLength + ivLength);
		byte[] iv2 = Arrays.copyOfRange(randomsecret, keyLength + ivLength, keyLength + 2 * ivLength);

		byte[] data1 = encryptOrDecrypt(encsecret1, Cipher.DECRYPT_MODE, encryptionKey, iv1);
		byte[] data2 = encryptOrDecrypt(encsecret2, Cipher.DECRYPT_MODE, encryptionKey, iv2);
		if ((data1 != null) && (data2 != null)) {
			m_logger.i("Retrieved secrets");
			// Order matches data1 and data2 as given to createFromUnencryptedData.
			return new byte[][] {data1, data2};
		} else {
			m_logger.e("Encountered a problem retrieving secrets.");
			return null;
		}
	}

	public byte[] encryptOrDecrypt(byte[] data, int mode, byte[] encryptionKey, byte[] iv) {

		// Version 1 logs any GeneralSecurityException and falls through to null; version 2 returns
		// the native result, which is null when WorxCrypto could not initialise.
		if (encryptionVersion == 1) {
			try {
				SecretKeySpec secretKey = new SecretKeySpec(encryptionKey, "AES");
				AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				cipher.init(mode, secretKey, ivSpec);
				return cipher.doFinal(data);
			}
			catch (GeneralSecurityException e) {
				m_logger.e (e.toString() );
			}
		} else if (encryptionVersion == 2) {
			return WorxCrypto.encryptOrDecrypt(data, (mode == Cipher.ENCRYPT_MODE), encryptionKey, iv);
		}
		// Reached after a version 1 exception and for any version other than 1 or 2.
		return null;
	}

	public static byte[] calculateKey(byte[] userentropy,
										byte[] hiddenkey,
										String packageName,
										int encryptionVersion) {
		if ((userentropy == null) || (hiddenkey == null)) {
			return null;
		}

		byte[] output = null;
		try {
			// Version 1 hashes entropy then hidden key with SHA-1; version 2 hashes entropy,
			// hidden key and package name bytes, in that order, with SHA-256. Other versions leave
			// output null.
			if (encryptionVersion == 1) {
				byte[] input = combineByteArrays(userentropy, hiddenkey);
				output = WorxCrypto.performHash(WorxCrypto.SHATYPE_SHA_1, input);
			} else if (encryptionVersion == 2) {
				if (packageName == null) {
				    return null;
                }
				byte[] input = combineByteArrays(userentropy,
												hiddenkey,
												packageName.getBytes());
				output =  WorxCrypto.performHash(WorxCrypto.SHATYPE_SHA_256, input);
			}
		} catch (RuntimeException ignored) {}

		return output;
	}

	// helper function : combine multiple byte arrays for passing as the userentropy
    static byte[] combineByteArrays(byte[]... arrays) {
        // A null or empty varargs array gives an empty array, and a single non-null array is
        // returned itself without copying. Otherwise the arrays are joined in order, so {1,2} and
        // {3} give {1,2,3}.
        boolean normal = false;	// normal => at least one array was passed
        if ((arrays != null) && (arrays.length != 0)) {
            normal = true;

            if (arrays.length == 1) {
                if (arrays[0] != null) return arrays[0];
            }
        }
        if (!normal) {
            return new byte[0];
        }

        int size = 0;
        for (byte[] array : arrays) size += array.length;

        byte[] ret = new byte[size]; int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, ret, offset, array.length);
            offset += array.length;
        }
        return ret;
    }

	static int getIvLength(int encryptionVersion) {
	    // Both known versions use 16-byte IVs, the AES block size.
	    switch (encryptionVersion) {
            case 1:
            case 2:
                return 16;
            default:
                return 0;
        }
    }
    static int getKeyLength(int encryptionVersion) {
        // Unknown versions give 0, which makes getRandomSecretLength 0 too.
        switch (encryptionVersion) {
            case 1: return 16;
            case 2: return 32;
            default:
                return 0;
        }
    }
}
