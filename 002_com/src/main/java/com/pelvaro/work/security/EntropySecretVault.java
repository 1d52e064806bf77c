/*
 * Gives static access to one named secret vault, entropyVault, which SecretVaultProvider supplies
 * and a shared field caches for all callers. The vault opens either with device entropy through
 * open(context) or with caller-supplied user entropy. A flag kept in GenericSecretVault records
 * user-entropy mode; while it is set, only open(context, entropy) or setUserEntropy can open the
 * vault. getValue, setValue and deleteItem open it lazily with device entropy, so in user-entropy
 * mode one of those calls must come first.
 */
package com.pelvaro.work.security;

import android.content.Context;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.tellelin.monitor.Monitor;

public class EntropySecretVault {
    private static final Logger logger = Logger.getLogger("EntropySecretVault");

    /**
     * Cached open vault; null means it is not opened yet or was dropped by wipe or update, so the
     * next access reopens it.
     */
    private static SecretVault vault = null;
    /**
     * Guards opening, creating and wiping; Java monitors are reentrant, so openIfNeeded can call
     * open while already holding this lock.
     */
    private static final Object openLock = new Object();

    public static final String VAULT_NAME = "entropyVault";
    public static final String AUTH_CONTROLLER_SECURE_STORAGE = "authControllerSecureStorage";

    public static final String AD_UNIQUE_KEY_PLAIN_TEXT = "agPassword";
    public static final String AD_UNIQUE_KEY_ENCRYPTED_WITH_WORXPIN = "agPasswordEncryptedWithWorxPin";
    public static final String AD_UNIQUE_KEY_ENCRYPTED_RANDOM_NUMBER = "adPasswordEncryptedRandomNumber";
    public static final String AD_UNIQUE_KEY_RANDOM_NUMBER = "adPasswordRandomNumber";
    public static final String WORXPIN_SALT = "worxPinSalt";
    public static final String WORXPIN_HASH = "worxPinHash";
    public static final String WORXPIN_ITERATION_COUNT = "worxPinIterationCount";

    /**
     * Latches true once the vault is known to exist and only wipe resets it, so exists queries the
     * provider only while it is false.
     */
    private static boolean bExists;

    public static boolean exists(Context context) {
        if (!bExists) {
            try {
                synchronized (openLock) {
                    boolean ret = SecretVaultProvider.exists(context, VAULT_NAME);
                    bExists |= ret;
                }
            } catch (Exception e) {
                logger.e("Failed to tell if vault exists: " + VAULT_NAME, e);
            }
        }
        return bExists;
    }

    /**
     * Replaces any cached vault; a null result from the provider returns false and leaves bExists
     * unchanged.
     */
    public static boolean create(Context context) {
        try {
            synchronized (openLock) {
                vault = SecretVaultProvider.create(context, VAULT_NAME);
                bExists |= (vault != null);
            }
            return vault != null;
        } catch (Exception e) {
            logger.e("Failed to create vault: " + VAULT_NAME, e);
        }
        return false;
    }

    /**
     * Refuses when the user-entropy flag is set, since entropy is then needed to open. A failed or
     * throwing open keeps any previously cached vault and returns false.
     */
    public static boolean open(Context context) throws InvalidEntropyException {
        if(GenericSecretVault.getUserEntropyEnabled(context)) {
            throw new InvalidEntropyException("User entropy is in use; need entropy to open the vault.");
        }
        try {
            synchronized (openLock) {
                SecretVault openedVault = SecretVaultProvider.open(context, VAULT_NAME);
                if (openedVault != null) {
                    vault = openedVault;
                    bExists = true;
                    return true;
                }
            }
        } catch (Exception e) {
            logger.e("Failed to open vault:" + VAULT_NAME, e);
        }
        return false;
    }

    /**
     * On failure, the cached vault and bExists stay as they were.
     */
    public static boolean open(Context context, char[] entropy) {
        try {
            synchronized (openLock) {
                SecretVault openedVault = SecretVaultProvider.open(context, VAULT_NAME, entropy);
                if (openedVault != null) {
                    vault = openedVault;
                    bExists = true;
                    return true;
                }
            }
        } catch (Exception e) {
            logger.e("Failed to open vault:" + VAULT_NAME, e);
        }
        return false;
    }

    public static boolean isOpen() {
        return vault != null;
    }

    /**
     * Checks again under the lock so that two threads which both see null open only once;
     * propagates InvalidEntropyException when user entropy is enabled.
     */
    private static boolean openIfNeeded(Context context) throws InvalidEntropyException {
        if (vault == null) {
            synchronized (openLock) {
                if (vault == null) {
                    return open(context);
                }
            }
        }
        return true;
    }

    /**
     * Clears the flag and cached vault before wiping, so even if the provider wipe fails the next
     * access reopens instead of using the old instance.
     */
    public static boolean wipe(Context context) {
        bExists = false;
        try {
            synchronized (openLock) {
                vault = null;
                return SecretVaultProvider.wipe(context, VAULT_NAME);
            }
        } catch (Exception e) {
            logger.e("Failed to wipe vault:" + VAULT_NAME, e);
        }
        return false;
    }

    /**
     * Re-keys from oldEntropy to newEntropy, then drops the cached vault and reopens with
     * newEntropy, returning that reopen's result.
     */
    public static boolean update(Context context, char[] oldEntropy, char[] newEntropy) {
        try {
            if (!SecretVaultProvider.update(context, VAULT_NAME, oldEntropy, newEntropy)) {
                logger.e("Failed to update vault:" + VAULT_NAME);
                return false;
            }
            logger.e("Changed entropy for vault:" + VAULT_NAME);
            // force reopen
            vault = null;
            return open(context, newEntropy);
        } catch (Exception e) {
            logger.e("Failed to update vault:" + VAULT_NAME, e);
        }
        return false;
    }

    /**
     * Moves the vault from user entropy back to the device entropy the provider reports. The flag
     * is cleared only after update succeeds, so any failure leaves user-entropy mode intact.
     */
    public static boolean downgrade(Context context, char[] userEntropy) {
        // check to see if entropy is even upgraded
        if (!GenericSecretVault.getUserEntropyEnabled(context)) {
            logger.w("No downgrade needed for vault " + VAULT_NAME);
            return false;
        }
        try {
            char[] deviceEntropy = SecretVaultProvider.getDeviceEntropy(context, VAULT_NAME);
            //todo:can userentropy be null? if not, change or remove the null check
            if (deviceEntropy == null) {
                logger.e("Failed to downgrade vault:" + VAULT_NAME + " because device entropy is null");
                return false;
            }

            if (userEntropy == null) {
                logger.e("Failed to downgrade vault:" + VAULT_NAME + " because user entropy is null");
                return false;
            }

            if (update(context, userEntropy, deviceEntropy)) {
                logger.w("Entropy vault downgrade succeeded.");
                //set userentropy key back to false
                GenericSecretVault.setUserEntropyEnabled(context, false);
                return true;
            } else {
                logger.e("Failed to downgrade vault:" + VAULT_NAME);
            }
        } catch (Exception e) {
            logger.e("Failed to downgrade vault:" + VAULT_NAME, e);
        }
        return false;
    }

    /**
     * Re-keys when user entropy is not yet enabled or isUpgradeFrom32Bit is true, and sets the
     * flag only if that succeeds. An exception returns false without opening; otherwise the vault
     * is always reopened with entropy.
     */
    public static boolean setUserEntropy(Context context, char[] entropy) {
        if (!GenericSecretVault.getUserEntropyEnabled(context) || WorkUtils.isUpgradeFrom32Bit(Monitor.getAppContext())) {
            try {
                if (SecretVaultProvider.update(context, VAULT_NAME, entropy)) {
                    GenericSecretVault.setUserEntropyEnabled(context, true);
                }
            } catch (Exception e) {
                logger.e("Failed to update vault:" + VAULT_NAME, e);
                return false;
            }
        }

        return open(context, entropy);
    }

    /**
     * Returns null when the vault cannot be opened.
     */
    public static byte[] getValue(Context context, String name) throws InvalidEntropyException {
        if (openIfNeeded(context)) {
            return vault.getValue(name);
        }
        return null;
    }

    public static boolean setValue(Context context, String name, byte[] value) throws InvalidEntropyException {
        if (openIfNeeded(context)) {
            return vault.setValue(name, value);
        }
        return false;
    }

    public static boolean deleteItem(Context context, String name) throws InvalidEntropyException {
        if (openIfNeeded(context)) {
            return vault.deleteItem(name);
        }
        return false;
    }

}
