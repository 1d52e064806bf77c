package com.pelvaro.work.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.MAM.encryption.WorxCrypto;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.security.exception.UnsupportedVaultException;
import com.pelvaro.work.security.exception.VaultAlreadyExistsException;
import com.pelvaro.work.security.exception.VaultDoesNotExistException;
import com.pelvaro.work.securityutils.SecretKeySecurity;
import com.tellelin.monitor.Monitor;

import java.io.UnsupportedEncodingException;

/**
 * Static helpers over WorxCrypto vaults stored in the app files directory. A key vault is opened
 * with a salt kept in shared preferences. It holds a per-vault generic salt, and each vault's
 * device entropy is derived from that salt.
 */
public class SecretVaultProvider {

    private static final Logger logger = Logger.getLogger("SecretVaultProvider");

    // Key prefix under which each vault's generic salt is stored in the key vault.
    private static final String GENERIC_SALT_KEY = "kid4hj5l";
    /**
     * Used both as the key vault's name and as the shared preference key for its salt.
     */
    private static final String KEY_VAULT = "keyVault";

    // Name of shared preference file that stores entropy salt.
    private static final String SHARED_PREF_DEVICE_SALT = "cd2ef3g";

    // This call accesses shared preference, so the check may not be valid when in Direct Boot mode.
    public static boolean alreadyExist(Context context) {
        // Only the stored key vault salt is checked, not the vault file. In Direct Boot the salt
        // read returns null, so this reports false.
        String keyVaultSalt = getDeviceEntropySalt(context, KEY_VAULT);
        return (keyVaultSalt != null);
    }

    /**
     * Clear all entropy salt.
     */
    public static boolean clear(Context context) {
        boolean entropySuccessful = true;
        try {
            entropySuccessful = wipe(context, KEY_VAULT);
        } catch (VaultDoesNotExistException vdne) {
            logger.e("Failed to wipe vault:" + KEY_VAULT, vdne);
            entropySuccessful = false;
        }
        // commit() runs before the && is evaluated, so the salt file is cleared even when the wipe
        // failed or threw.
        return context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE).edit().clear().commit() && entropySuccessful;
    }

    /**
     * Attempts to determine if a Secret Vault with the given name exists by opening it with fake entropy.
     * If the open() returns a SecretVault instance or rejects the entropy, the vault exists.
     *
     * @param context
     * @param name
     * @return boolean true if SecretVault with the provided name exists
     * @throws UnsupportedVaultException
     */
    public static boolean exists(Context context, String name) throws UnsupportedVaultException {
        try {
            // Placeholder entropy. Either a returned vault or a rejected entropy means the vault
            // file is present.
            SecretVault vault = open(context, name, new char[4]);
            if (vault == null) {
                logger.d("Secret vault " + name + " does not exist; null");
                return false;
            } else {
                //vault still open, should close if exist
                logger.d("Secret vault " + name + " exists; opened(?)");
                // open() leaves the vault open, so it must be closed before only the answer is
                // returned.
                vault.close();
                return true;
            }
        } catch (InvalidEntropyException e) {
            // With fake entropy, InvalidEntropyException is what we expect to be thrown, so exist == true
            logger.d("Secret vault " + name + " exists; fake entropy was wrong");
            return true;
        } catch (VaultDoesNotExistException e) {
            logger.d("Secret vault " + name + " does not exist; vaultDoesNotExistException.");
            return false;
        }
    }

    /**
     * Creates a Secret Vault with the given name. Vault is only created if a vault with the given
     * name doesn't already exist (or if a previous vault with the same name was not deleted).
     *
     * @param context
     * @param name
     * @return SecretVault instance otherwise null if it cannot be created
     * @throws InvalidEntropyException
     * @throws UnsupportedVaultException
     * @throws VaultAlreadyExistsException
     * @throws UnsupportedEncodingException
     * @throws VaultDoesNotExistException
     */
    public static SecretVault create(Context context, String name)
            throws InvalidEntropyException, UnsupportedVaultException, VaultAlreadyExistsException,
            UnsupportedEncodingException, VaultDoesNotExistException {
        // On first use this creates the key vault and stores its salt, so create() also works when
        // nothing exists yet.
        SecretVault keyVault = getKeyVault(context);
        if (keyVault == null) {
            return null;
        }
        String salt = SecretKeySecurity.getRandomStringSalt();

        // Salt is stored in KEY_VAULT; the device entropy is derived from it.
        char[] defaultDeviceEntropy = DeviceEntropy.getEntropy(context, name, salt.toCharArray());
        
        SecretVault vault;
        try {
            vault = create(context, name, defaultDeviceEntropy);
            // Written as UTF-8 bytes; getDeviceEntropy decodes with the same charset. The salt is
            // stored only once the vault creation above succeeds.
            if (vault != null) {
                keyVault.setValue(GENERIC_SALT_KEY + name, salt.getBytes("UTF8"));
            }
        } finally {
            keyVault.close();
        }
        return vault;
    }

    /**
     * Creates a Secret Vault with the given name using Entropy.
     * Vault is only created if a vault with the given name doesn't already exist (or if a previous vault with the same name was not deleted).
     *
     * @param context
     * @param name
     * @param entropy
     * @return SecretVault instance otherwise null if it cannot be created
     * @throws VaultAlreadyExistsException
     */
    public static SecretVault create(Context context, String name, char[] entropy)
            throws VaultAlreadyExistsException {
        // A null or zero id means creation failed; callers get null rather than an exception.
        Long fileId = WorxCrypto.createVault(getVaultRootPath(context), name, entropy);
        SecretVaultUtil.entropyToString(entropy);
        SecretVaultUtil.secureVaultLog(logger, "create(context,name,entropy) called with path="
                + getVaultRootPath(context) + ", name=" + name + ", and returnedFileId=" + fileId);
        if (fileId == null || fileId == 0l) {
            logger.e("Failed to create secret vault " + name);
            return null;
        } else {
            logger.d("Secret vault " + name + " created with id " + fileId);
            return new SecretVault(fileId);
        }
    }

    /**
     * Attempts to open the SecretVault identified by name with the device entropy.
     * Call close() when done.
     *
     * @param context Android application context.
     * @param vaultName Name of vault to open.
     * @return The vault otherwise null if vault cannot be opened.
     * @throws UnsupportedEncodingException
     * @throws VaultDoesNotExistException
     * @throws InvalidEntropyException
     * @throws UnsupportedVaultException
     * @throws VaultAlreadyExistsException
     */
    public static SecretVault open(Context context, String vaultName) throws UnsupportedEncodingException,
            VaultDoesNotExistException, InvalidEntropyException, UnsupportedVaultException,
            VaultAlreadyExistsException {
        // Throws instead of returning null when no key vault salt is stored. That always happens
        // in Direct Boot.
        if (!alreadyExist(context))
            throw new VaultDoesNotExistException(vaultName);

        // May be null when no generic salt is stored for this vault; it is passed to open()
        // unchanged.
        char[] entropy = getDeviceEntropy(context, vaultName);

        return open(context, vaultName, entropy);
    }

    /**
     *
     * @param context Android application context.
     * @param vaultName Name of vault to open.
     * @param entropy Entropy used to protect Secret Vault.
     *
     * @return The Secret Vault otherwise null if it cannot be opened.
     *
     * @throws VaultDoesNotExistException
     * @throws InvalidEntropyException
     * @throws UnsupportedVaultException
     */
    public static SecretVault open(Context context, String vaultName, char[] entropy) throws
            InvalidEntropyException, VaultDoesNotExistException, UnsupportedVaultException {
        // Same null-or-zero id rule as create(): a failed open returns null.
        Long fileId = WorxCrypto.openVault(getVaultRootPath(context), vaultName, entropy);
        SecretVaultUtil.entropyToString(entropy);
        SecretVaultUtil.secureVaultLog(logger, "openVault(path,name,entropy) called with path="
                + getVaultRootPath(context) + ", name=" + vaultName + ", and returnedFileId=" + fileId);
        if (fileId == null || fileId == 0l) {
            logger.w("Failed to open secret vault " + vaultName);
            return null;
        } else {
            return new SecretVault(fileId);
        }
    }

    /**
     * Wipes the secret vault with the given name.
     *
     * @param context Application context.
     * @param name Name of Secret Vault to wipe.
     * @return Boolean, True if successful.
     * @throws VaultDoesNotExistException
     */
    public static boolean wipe(Context context, String name) throws VaultDoesNotExistException {
        boolean returnValue = WorxCrypto.wipeVault(getVaultRootPath(context), name);
        SecretVaultUtil.secureVaultLog(logger, "wipe(path,name) called with path="
                + getVaultRootPath(context) + ", name=" + name + ", returnValue=" + returnValue);
        return returnValue;
    }

    /**
     * Returns null when the key vault has no generic salt for the name. Reading it may create the
     * key vault and store a new salt as a side effect.
     */
    public static char[] getDeviceEntropy(Context context,
                                          String vaultName)
            throws InvalidEntropyException, UnsupportedVaultException,
            VaultDoesNotExistException, UnsupportedEncodingException {
        SecretVault keyVault = getKeyVault(context);
        if (keyVault == null) {
            return null;
        }
        byte[] genericEntropy;
        try {
            genericEntropy = keyVault.getValue(GENERIC_SALT_KEY + vaultName);
        } finally {
            keyVault.close();
        }
        char[] defaultDeviceEntropy = null;

        if (genericEntropy != null) {
            defaultDeviceEntropy = DeviceEntropy.getEntropy(context, vaultName, new String(genericEntropy, "UTF8").toCharArray());
        } else {
            logger.w("Could not get device entropy for " + vaultName + "; generic salt is missing");
        }

        return defaultDeviceEntropy;
    }

    public static boolean update(Context context, String vaultName, char[] newUserEntropy) throws InvalidEntropyException, VaultDoesNotExistException,
            UnsupportedVaultException, UnsupportedEncodingException {
        char[] defaultDeviceEntropy = getDeviceEntropy(context, vaultName);
        // The derived device entropy is the current secret here. This form only applies while the
        // vault is still protected by device entropy.
        boolean updateVaultWithUserEntropyResult = WorxCrypto.updateVault(getVaultRootPath(context), vaultName, defaultDeviceEntropy, newUserEntropy);
        SecretVaultUtil.entropyToString(defaultDeviceEntropy);
        SecretVaultUtil.entropyToString(newUserEntropy);
        SecretVaultUtil.secureVaultLog(logger, "WorxCrypto.updateVault(pathToVault, name, "
                + "defaultDeviceEntropy, UserEntropyToBeSet) called with path="
                + getVaultRootPath(context) + ", name=" + vaultName + ", "
                + "returnValue=" + updateVaultWithUserEntropyResult);
        return updateVaultWithUserEntropyResult;
    }

    public static boolean update(Context context, String vaultName, char[] oldUserEntropy, char[] newUserEntropy) throws InvalidEntropyException,
            UnsupportedVaultException {
        // oldUserEntropy must be the entropy the vault is currently protected with; no device
        // entropy is derived.
        boolean updateVaultWithUserEntropyResult = WorxCrypto.updateVault(getVaultRootPath(context), vaultName, oldUserEntropy, newUserEntropy);
        SecretVaultUtil.entropyToString(oldUserEntropy);
        SecretVaultUtil.entropyToString(newUserEntropy);
        SecretVaultUtil.secureVaultLog(logger, "WorxCrypto.updateVault(pathToVault, name, "
                + "oldUserEntropy, newUserEntropy) called with path="
                + getVaultRootPath(context) + ", name=" + vaultName + ", "
                + "returnValue=" + updateVaultWithUserEntropyResult);
        return updateVaultWithUserEntropyResult;
    }

    private static void setDeviceEntropySalt(Context context, String name, String entropy) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, entropy);
        // apply() updates the in-memory preferences at once and writes to disk later. An immediate
        // read sees the new salt, but a crash before the write loses it.
        editor.apply();
    }

    /**
     * Returns the device entropy salt stored for the given vault.
     *
     * @param context Application context; the app context is used when null.
     * @param name Name of Vault whose salt is requested.
     *
     * @return The stored salt, or null if in Direct Boot or if none is stored.
     */
    private static String getDeviceEntropySalt(Context context, String name) {
        // Falls back to the application context so callers may pass null.
        if (context == null)
        {
            context = Monitor.getAppContext();
        }

        // The salt is not read in Direct Boot.
        if (WorkUtils.isDirectBoot(context)) {
            return null;
        } else {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_DEVICE_SALT, Context.MODE_PRIVATE);
            return prefs.getString(name, null);
        }
    }

    /**
     * The key vault uses its stored salt directly as entropy; nothing is derived from it.
     */
    private static SecretVault getKeyVault(Context context) throws InvalidEntropyException, UnsupportedVaultException,
            VaultDoesNotExistException {
        String newKeyVaultSalt;

        String keyVaultSalt = getDeviceEntropySalt(context, KEY_VAULT);

        // If keyVaultSalt is null that means vault hasn't been created and salt hasn't been stored. So generate new entropy and store it.
        if (keyVaultSalt != null) {
            return open(context, KEY_VAULT, keyVaultSalt.toCharArray());

        } else {
            newKeyVaultSalt = SecretKeySecurity.getRandomStringSalt();
            // The new salt is stored before the vault exists, so it persists even if creation
            // below fails.
            setDeviceEntropySalt(context, KEY_VAULT, newKeyVaultSalt);

            try {
                return create(context, KEY_VAULT, newKeyVaultSalt.toCharArray());
            } catch (VaultAlreadyExistsException e) {
                // A vault file left from earlier is opened with the newly stored salt instead.
                return open(context, KEY_VAULT, newKeyVaultSalt.toCharArray());
            }
        }
    }

    /**
     * Returns the directory where the secret vault files are stored.
     * @param  context - Application context
     * @return - absolute path of the app's files directory
     */
    private static String getVaultRootPath(Context context) {
        // With a device protected storage context this is the device protected files directory, so
        // vault locations follow the context passed in.
        return context.getFilesDir().getAbsolutePath();
    }
}
