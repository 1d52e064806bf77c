package com.pelvaro.work.security;

import android.content.Context;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.exception.VaultDoesNotExistException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;

/**
 * WorkSpace Secret Vault API for generic values, stored in the generic vault.
 */
public class GenericSecretVault {
    private static final Logger logger = Logger.getLogger("GenericSecretVault");

    private static SecretVault vault = null;
    private static Object openLock = new Object();
    public static int INCORRET_INT_VALUE = -1;

    public static final String GENERIC_VAULT = "genericVault";
    public static final String VAULT_VERSION = "vaultVersion";
    public static final String AG_USER_CERT_UNIQUE_KEY = "agUserCertPassword";
    public static final String WORXPIN_HISTORY = "worxPinHistory";
    public static final String AUTHCODE1 = "authcode1";
    public static final String AUTHCODE2 = "authcode2";
    public static final String ENTERPRISE_LOGON_REASON = "enterpriseLogonReason";
    public static final String WORXPIN_RSA_ENCRYPTED = "worxpinRsaEncrypted";
    public static final String PASSCODE_MAX_ATTEMPTS = "PASSCODE_MAX_ATTEMPTS";
    public static final String UPDATED_TIME = "UpdatedTime";

    public static final String KEY_USER_USERNAME = "username";
    public static final String KEY_USER_ENTROPY_ENABLED = "userEntropyEnabled";
    public static final String SERVER_CERT_PINNING_KEY = "serverCertPinningKey";
    public static final String SERVER_CERT_PINNING_VERSION = "serverCertPinningVersion";
    public static final String MAM_POLICY_PREFIX = "MAM-app-policies-";
    public static final String MAM_POLICYTIME_PREFIX = "MAM-app-policy-time-";

    public static final String KEY_CLIENT_TOUCH_ID_AUTH_ENABLED = "touchIdEnabled";

    public static final String RESET_DEVICE_UNIQUE_KEY_ID = "resetDevicePasswordToken";
    public static final String IS_UNIQUE_KEY_ID_CREATED = "isPasswordTokenCreated";
    public static final String IS_RESET_DEVICE_UNIQUE_KEY_CLIENT_PROPERTY = "resetDevicePasswordClientProperty";

    public static final String APP_POLICY_PREFIX = "Application-policies-";
    public static final String LDAP_ATTRIBUTES = "LDAP_ATTRIBUTES";

    public static final String FF_USERID = "userId";
    public static final String FF_CUSTOMERID = "customerId";
    public static final String FF_DEVICEID = "deviceId";

    public static final String SAFETYNET_ATTEST_SCHEDULE = "safetyNetAttestSchedule";
    public static final String SAFETYNET_BASIC_INTEGRITY = "safetyNetBasicIntegrity";
    public static final String SAFETYNET_CTS_PROFILE_MATCH = "safetyNetCTSProfileMatch";

    private static boolean bExists;

    /**
     * Test to see if the vault already exists. Please note: this method always returns
     * the correct result; if 'false' the vault does not exist, if 'true' the vault exists.
     *
     * @param context which carries out the query
     * @return 'true' if the vault already exists; otherwise 'false'
     */
    public static boolean exists(Context context) {
        if (!bExists) {
            try {
                synchronized (openLock) {
                    boolean ret = SecretVaultProvider.exists(context, GENERIC_VAULT);
                    bExists |= ret;
                }
            } catch (Exception e) {
                logger.e("Failed to tell if vault exists: " + GENERIC_VAULT, e);
            }
        }
        return bExists;
    }

    /**
     * Create a generic vault.
     *
     * @param context The context from which to generate the vault.
     * @return 'true' upon success, 'false' upon failure.
     */
    public static boolean create(Context context) {
        try {
            synchronized (openLock) {
                vault = SecretVaultProvider.create(context, GENERIC_VAULT);
                bExists |= (vault != null);
            }
            return vault != null;
        } catch (Exception e) {
            logger.e("Failed to create vault: " + GENERIC_VAULT, e);
        }
        return false;
    }

    /**
     * Open the vault that was opened in the past and still exists.
     *
     * @param context The context from which the vault was opened previously and from which we
     *                attempt to reopen the vault.
     * @return 'true' if the vault was reopened successfully; 'false' otherwise.
     */
    public static boolean open(Context context) {
        try {
            synchronized (openLock) {
                vault = SecretVaultProvider.open(context, GENERIC_VAULT);
                bExists |= (vault != null);
            }
            return vault != null;
        } catch (Exception e) {
            logger.e("Failed to open vault:" + GENERIC_VAULT, e);
        }
        return false;
    }

    /**
     * Open the vault if we don't already have a secret vault object.
     *
     * @param context The context from which the vault already must be open.
     * @return 'true' if the vault can be reopened successfully; 'false' otherwise.
     */
    private static boolean openIfNeeded(Context context) {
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
     * Wipe the generic vault and the settings specific to this context.
     *
     * @param context The context to wipe the settings in.
     * @return 'true' iff the vault is wiped and settings are cleared completely; 'false' otherwise.
     */
    public static boolean wipe(Context context) {
        bExists = false;
        try {
            synchronized (openLock) {
                vault = null;
                return SecretVaultProvider.wipe(context, GENERIC_VAULT) && SecretVaultProvider.clear(context);
            }
        } catch (VaultDoesNotExistException e) {
            logger.e("Failed to wipe vault:" + GENERIC_VAULT, e);
        }
        return false;
    }

    /**
     * Update the entropy for the vault.
     *
     * @param context  The context in which the vault is open.
     * @param oldValue The existing entropy to be replaced.
     * @param newValue The new entropy.
     * @return 'true' if the update was a success; 'false' otherwise.
     */
    public static boolean update(Context context, char[] oldValue, char[] newValue) {
        try {
            return SecretVaultProvider.update(context, GENERIC_VAULT, oldValue, newValue);
        } catch (Exception e) {
            logger.e("Failed to update vault:" + GENERIC_VAULT, e);
        }
        return false;
    }

    /**
     * Method to enable or disable user entropy for the generic vault.
     */
    public static boolean setUserEntropyEnabled(Context context, boolean bEnabled) {
        logger.d( "Saving value to shared preference");
        Utils.putBoolean(Utils.getDirectbootSharedPref(), KEY_USER_ENTROPY_ENABLED, bEnabled, true);
        return setValue(context, KEY_USER_ENTROPY_ENABLED, new byte[]{(byte) (bEnabled ? 1 : 0)});
    }

    /**
     * Getter for user entropy enabled value that works in direct boot mode.
     *
     * @return whether user entropy is enabled or not.
     */

    public static boolean getUserEntropyEnabledForDirectBoot() {
        logger.d("Directboot: getuserentropy enabled");
        return Utils.getBoolean(Utils.getDirectbootSharedPref(), KEY_USER_ENTROPY_ENABLED, false, true);
    }

    /**
     * Method to return the state of user entropy with regard to the generic vault.
     *
     * @return boolean 'true' if user entropy is enabled; otherwise 'false.'
     */
    public static boolean getUserEntropyEnabled(Context context) {
        if (WorkUtils.isDirectBoot(context)) {
            return getUserEntropyEnabledForDirectBoot();
        } else {
            byte[] data = getValue(context, KEY_USER_ENTROPY_ENABLED);
            return (data != null && data.length != 0 && data[0] != 0);
        }
    }

    /**
     * Method to retrieve a value based on a key from the generic vault.
     *
     * @return byte[] containing the requested data
     */
    public static byte[] getValue(Context context, String name) {
        if (openIfNeeded(context)) {
            return vault.getValue(name);
        }
        return null;
    }

    /**
     * Method to store a value based on a key in the generic vault.
     *
     * @param context The context from which the vault was opened.
     * @param name The "key" by which the value is accessed.
     * @param value The data to be stored.
     * @return boolean 'true' if successful; otherwise 'false.'
     */
    public static boolean setValue(Context context, String name, byte[] value) {
        if (openIfNeeded(context)) {
            return vault.setValue(name, value);
        }
        return false;
    }

    /**
     * Method to retrieve a string value based on a key from the generic vault.
     *
     * @param context The context from which the vault was opened.
     * @param name The "key" by which the value is accessed.
     * @return the stored string, or null if it is missing or cannot be decoded.
     */
    public static String getStringValue(Context context, String name) {
        try {
            byte[] data = getValue(context, name);
            if (data == null) {
                return null;
            }
            return new String(data, "UTF8");
        } catch (UnsupportedEncodingException e) {
            logger.e("Failed to get item " + name, e);
        }
        return null;
    }

    /**
     * Method to store a string value in the generic vault based on the specified key.
     *
     * @param context The context from which the vault was opened.
     * @param name The "key" by which the value is accessed.
     * @param value The string to be stored.
     * @return boolean 'true' if successful; otherwise 'false.'
     */
    public static boolean setStringValue(Context context, String name, String value) {
        if (value == null) {
            return true;
        }
        try {
            return setValue(context, name, value.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            logger.e("Failed to set item " + name, e);
        }
        return false;
    }

    /**
     * Method to delete a value from the generic vault based on the specified key.
     *
     * @param context The context from which the vault was opened.
     * @param name The "key" by which the value is accessed.
     * @return boolean 'true' if successful; otherwise 'false.'
     */
    public static boolean deleteItem(Context context, String name) {
        if (openIfNeeded(context)) {
            return vault.deleteItem(name);
        }
        return false;
    }

    /**
     * Method to store an integer value in the generic vault based on the specified key.
     *
     * @param context The context from which the vault was opened.
     * @param keyName The "key" by which the value is accessed.
     * @param value The integer to be stored.
     * @return boolean 'true' if successful; otherwise 'false.'
     */
    public static boolean setIntValue(Context context, String keyName, int value) {
        BigInteger big = BigInteger.valueOf(value);
        return setValue(context, keyName, big.toByteArray());
    }

    /**
     * Method to retrieve an integer from the generic vault based on a specified key.
     *
     * @param context The context from which the vault was opened.
     * @param keyName The key by which the integer is accessed.
     * @return integer that was read.
     */
    public static int getIntValue(Context context, String keyName) {

        byte[] data = getValue(context, keyName);
        if (data == null) {
            return INCORRET_INT_VALUE;
        }
        BigInteger big = new BigInteger(data);
        return big.intValue();
    }

    public static boolean setSafetyNetBasicIntegrity(Context context, boolean isBasicIntegrityVerifed) {
        return setValue(context, SAFETYNET_BASIC_INTEGRITY, new byte[]{(byte) (isBasicIntegrityVerifed ? 1 : 0)});
    }

    public static Boolean getSafetyNetBasicIntegrity(Context context) {
        byte[] data = getValue(context, SAFETYNET_BASIC_INTEGRITY);
        if (data != null && data.length != 0) {
            return (data[0] != 0);
        }
        return null;
    }

    public static boolean setSafetyCTSProfileMatch(Context context, boolean isCTSProfileMatched) {
        return setValue(context, SAFETYNET_CTS_PROFILE_MATCH, new byte[]{(byte) (isCTSProfileMatched ? 1 : 0)});
    }

    public static Boolean getSafetyCTSProfileMatch(Context context) {
        byte[] data = getValue(context, SAFETYNET_CTS_PROFILE_MATCH);
        if (data != null && data.length != 0) {
            return (data[0] != 0);
        }
        return null;
    }
}
