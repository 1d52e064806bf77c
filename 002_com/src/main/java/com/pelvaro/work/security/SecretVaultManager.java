package com.pelvaro.work.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.security.exception.UnsupportedVaultException;
import com.pelvaro.work.security.exception.VaultAlreadyExistsException;
import com.pelvaro.work.security.exception.VaultDoesNotExistException;

import java.io.UnsupportedEncodingException;

import jcifs.util.Base64;

/**
 * This class is responsible for the initialization and operations on the various vaults.
 */
public class SecretVaultManager {

    /**
     * Entropy chain: the key vault is opened with a salt stored in SharedPreferences, and the
     * generic vault's salt is stored inside the key vault. The generic vault therefore opens only
     * if the key vault does.
     */
    final private static Logger logger = Logger.getLogger("SecretVaultManager");

    public final static String GENERIC_VAULT = "genericVault";

    private final static String KEY_VAULT = "keyVault";

    public final static String USER_ENTROPY_VAULT = "userEntropyVault";

    private static final String SHARED_PREF_DEVICE_SALT = "device";

    private static final String GENERIC_SALT_KEY = "genericSaltKey";

    private static SecretVault userEntropyVault = null;

    private static String generateRandomSalt() {
        // 16 random bytes encode to a 24-character Base64 string.
        byte[] salt = new byte[16];
        WorxCrypto.fillWithRandom(salt);
        return Base64.encode(salt);
    }

    private static void setDeviceEntropySalt(Context context, String name, String salt) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, salt);
        // apply() updates the in-memory preferences at once but writes to disk asynchronously.
        editor.apply();
    }

    private static String getDeviceEntropySalt(Context context, String name) {
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
        return prefs.getString(name, null);
    }

    /**
     * Creates the key vault.
     * @param context
     * @return Returns the SecretVault obj with the vault Id.
     * @throws VaultAlreadyExistsException
     */
    private static SecretVault createKeyVault(Context context) throws VaultAlreadyExistsException {
        String salt = generateRandomSalt();
        SecretVault keyVault = SecretVaultProvider.create(context, KEY_VAULT, salt.toCharArray());
        setDeviceEntropySalt(context, KEY_VAULT, salt);
        return keyVault;
    }

    /**
     * gets the key vault.
     * @param context
     * @return Returns the SecretVault obj with the vault Id.
     * @throws VaultDoesNotExistException
     * @throws InvalidEntropyException
     * @throws UnsupportedVaultException
     */
    private static SecretVault getKeyVault(Context context) throws VaultDoesNotExistException, InvalidEntropyException, UnsupportedVaultException {
        String salt = getDeviceEntropySalt(context, KEY_VAULT);
        // A missing salt is reported as a missing vault, because the key vault cannot be opened
        // without it.
        if (salt == null)
            throw new VaultDoesNotExistException(KEY_VAULT);
        return SecretVaultProvider.open(context, KEY_VAULT, salt.toCharArray());
    }

    /**
     * Creates the generic vault.
     * @param context
     * @return Returns the SecretVault obj with the vault Id, or null on encoding failure.
     * @throws VaultAlreadyExistsException
     */
    public static SecretVault createGenericVault(Context context) throws VaultAlreadyExistsException {
        // Order matters: the key vault must exist before the generic salt can be stored in it.
        // openGenericVault reads the salt back from the same key.
        SecretVault keyVault = createKeyVault(context);
        String salt = generateRandomSalt();
        try {
            keyVault.setValue(GENERIC_SALT_KEY, salt.getBytes("UTF8"));
            // The salt passed to create must match the one openGenericVault later reads back, or
            // the derived entropy will differ.
            return SecretVaultProvider.create(context, GENERIC_VAULT, DeviceEntropy.getEntropy(context, GENERIC_VAULT, salt.toCharArray()));
        } catch (UnsupportedEncodingException e) {
            logger.d("Faild to create vault: " + GENERIC_VAULT, e);
        }
        return null;
    }

/**
     * opens generic vault.
     * @param context
     * @return Returns the SecretVault obj with the vault Id, or null on encoding failure.
     * @throws VaultDoesNotExistException
     * @throws InvalidEntropyException
     * @throws UnsupportedVaultException
*/

    public static SecretVault openGenericVault(Context context)
            throws VaultDoesNotExistException, InvalidEntropyException, UnsupportedVaultException {
        SecretVault keyVault = getKeyVault(context);
        String entropy = null;
        try {
            entropy = new String(keyVault.getValue(GENERIC_SALT_KEY), "UTF8");
            return SecretVaultProvider.open(context, GENERIC_VAULT, DeviceEntropy.getEntropy(context, GENERIC_VAULT, entropy.toCharArray()));
        } catch (UnsupportedEncodingException e) {
            logger.d("Faild to open vault:" + GENERIC_VAULT, e);
        }
        return null;
    }
/**
     * creates the entropy vault.
     * @param context
     * @param entropy
     * @return Returns the SecretVault obj with the vault
     * @throws VaultAlreadyExistsException
**/
    public static SecretVault createEntropyVault(Context context, char[] entropy) throws VaultAlreadyExistsException {
        return SecretVaultProvider.create(context, USER_ENTROPY_VAULT, entropy);
    }

/**
     * opens the entropy vault.
     * @param context
     * @param entropy
     * @return Returns the SecretVault obj with the vault
     * @throws VaultDoesNotExistException
     * @throws InvalidEntropyException
     * @throws UnsupportedVaultException
**/
    public static SecretVault openEntropyVault(Context context, char[] entropy)
            throws VaultDoesNotExistException, InvalidEntropyException, UnsupportedVaultException {
        // Only opening caches the vault in the static field, replacing any earlier one. Creating
        // does not set it.
        userEntropyVault = SecretVaultProvider.open(context, USER_ENTROPY_VAULT, entropy);
        return userEntropyVault;
    }

    /**
     * Wipes the vault.
     * @param context
     * @param path
     * @return false in case the wipe fails
     * @throws VaultDoesNotExistException
     */
    public static boolean wipe(Context context, String path) throws VaultDoesNotExistException {
        return SecretVaultProvider.wipe(context, path);
    }

/**
 * call to initiate process to update entropy
 * @param context
 * @param path
 * @param oldEntropy
 * @param newEntropy
 * @return result of the update
 * @throws VaultDoesNotExistException
 * @throws InvalidEntropyException
 * @throws UnsupportedVaultException
 */
    public static boolean update(Context context, String path, char[] oldEntropy, char[] newEntropy)
            throws VaultDoesNotExistException, InvalidEntropyException, UnsupportedVaultException {
        return SecretVaultProvider.update(context, path, oldEntropy, newEntropy);
    }
}
