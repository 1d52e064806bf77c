package com.pelvaro.work.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelvaro.work.MAM.encryption.EncryptionKeyManager;
import com.pelvaro.work.common.AGUserCertificateClient;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.log.Logger;
import com.tellelin.certificate.Cert;
import com.tellelin.monitor.Monitor;

/**
 * Creates, migrates and wipes the generic and entropy vaults. Also holds the debug logging helpers
 * for vault calls.
 */
public class SecretVaultUtil {
    public final static Logger logger = Logger.getLogger("SecretVaultUtil");
    /**
     * Serializes the exist-check with create or wipe, so two threads cannot both see missing
     * vaults and create them twice.
     */
    private static final Object openLock = new Object();

    //-------------------------------Secret Vault Debugging Flag---------------------------------
    public static boolean EnableSecretVaultDebugging = false;

    /**
     * Creates the Secret Vaults if needed and, when they were just created, migrates existing
     * secrets into them. The Avatar migration is performed in either case.
     */
    public static void checkAndPerformSecretVaultUpgrade(Context context) {
        // In Direct Boot, credential storage is unavailable. Vault paths and preferences then
        // resolve to device protected storage.
        if (WorkUtils.isDirectBoot(context)) {
            // Use the device protected storage context so that the migration is still performed.
            context = context.createDeviceProtectedStorageContext();
        }

        // Secrets are migrated only when the vaults were just created, so the migration runs once
        // per vault creation.
        if (createSecretVaults(context)) {
            logger.i("Created secret vaults. Migrating now.");
            if (TellelinHelper.isMDMLegacyUpgrade(context)) {
                logger.w("Upgrading cert passwords");
                // Either all client certificates are migrated and the flag cleared, or only the AG
                // certificate is moved.
                if (WorkUtils.isCertPasswordMigrationRequired(context)) {
                    logger.w("Certificate password migration result: " + Cert.migrateClientCertificates(context));
                    WorkUtils.setMigrateCertPasswordRequired(context, false);
                } else {
                    logger.w("AG certificate password migration result: " + Cert.migrateAGClientCertificateToVault(context));
                }
            }

            // Migrate the values stored in EncryptionKeyManager to Secret Vault.
            EncryptionKeyManager.migrateStoredSecretsToVault(context);

            String username = getUsername(context);
            if (username != null) {
                // The username is written to both new stores before the legacy entries are
                // removed, so a failure cannot lose it.
                GenericSecretVault.setStringValue(context, "username", username);
                Utils.putString(Utils.getDirectbootSharedPref(), "username", username, true);
                clearUsername(context);
            }

            logger.i("Migration is complete.");
        } else {
            logger.d("Secret vaults already exists!");
        }

        // Runs whether or not the vaults were just created.
        SiteHelper.migrateToAvatar(context);
    }

    /**
     * Creates both Entropy Vault and Generic Vault if they do not already exist.
     *
     * @return Returns a boolean that indicates whether the vaults were created or not created.
     */
    public static boolean createSecretVaults(Context context) {
        logger.d("createSecretVaults: entry.");
        synchronized (openLock) {
            // If any one check fails, both vaults are created again, including one that may
            // already exist.
            if (!SecretVaultProvider.alreadyExist(context)
                    || !GenericSecretVault.exists(context)
                    || !EntropySecretVault.exists(context)) {
                GenericSecretVault.create(context);
                EntropySecretVault.create(context);
                logger.d("createSecretVaults: created.");
                return true;
            }
            logger.d("createSecretVaults: Secret vaults already exist.");
            return false;
        }
    }

    /**
     * Wipes the entropy and generic vaults and clears the stored salt, if the vaults exist.
     */
    public static void wipeSecretVaults(Context context) {
        synchronized (openLock) {
            if (SecretVaultProvider.alreadyExist(context)) {
                // Unlike wipeAndClearSecretVaults, this also deletes the AG user certificate and
                // disables useEntropy before wiping.
                wipeEntropySecretVault(context);
                GenericSecretVault.wipe(context);
                SecretVaultProvider.clear(context);
                logger.d("Secret vaults wiped.");
            } else {
                logger.d("Secret vaults do not exist and may have already been wiped.");
            }
        }
    }

    /**
     * Removes all vaults and salt, if the vaults exist.
     */
    public static void wipeAndClearSecretVaults(Context context) {
        synchronized (openLock) {
            if (SecretVaultProvider.alreadyExist(context)) {
                EntropySecretVault.wipe(context);
                GenericSecretVault.wipe(context);
                SecretVaultProvider.clear(context);
                logger.d("Secret vaults wiped and cleared.");
            } else {
                logger.d("Secret vaults do not exist and may have already been wiped.");
            }
        }
    }

    /**
     * Wipes and Recreates Entropy Secret Vault.
     * Wipes the Entropy Secret Vault, calls GenericSecretVault to update the useEntropy secret value,
     * then recreates the Entropy Secret Vault (with the updated GSV value).
     *
     * @return true if the vault was wiped and recreated
     */
    public static boolean wipeAndRecreateEntropySecretVault(Context context) {
        // Short-circuit: the vault is recreated only if the wipe succeeded.
        return wipeEntropySecretVault(context)
                && EntropySecretVault.create(context);
    }

    /**
     * Works on the application context; ec and msgId are used only for fetching secrets.
     */
    public static void wipeAndRecreateEntropySecretVault(DSClientExecutionContext ec, char[] password, int msgId) {
        // If the vault was recreated, fetch the encryption secrets; the user's password is set either way.
        if (wipeAndRecreateEntropySecretVault(Monitor.getAppContext()))
            EncryptionKeyManager.fetchEncryptionSecretsForAllInstalledApps(ec, msgId);

        // The password is set even when the wipe or recreation failed.
        EntropySecretVault.setUserEntropy(Monitor.getAppContext(), password);
    }

    /**
     * Returns the legacy username stored in shared preferences.
     */
    public static String getUsername(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        return preferences.getString("user", null);
    }

    public static void setUserName(Context context, String userName) {
        // A null or empty name leaves any stored value unchanged.
        if (TextUtils.isEmpty(userName))
            return;

        SharedPreferences preferences = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("user", userName);
        editor.commit();
    }

    private static void clearUsername(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("FileConn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        //The legacy entry is removed from both the old and new shared preferences
        editor.remove("user");
        editor.commit();

        // The newer preferences file stores the name under a different key.
        preferences = context.getSharedPreferences("workSettings", Context.MODE_PRIVATE);
        editor = preferences.edit();
        editor.remove("username");
        editor.commit();
    }

    /**
     * Deletes the AG user certificate, disables the GSV useEntropy value and wipes the Entropy Secret Vault.
     */
    private static boolean wipeEntropySecretVault(Context context) {
        // The certificate deletion and flag change happen before the wipe, so they remain in
        // effect even if the wipe fails.
        AGUserCertificateClient.deleteCertificate(context);
        GenericSecretVault.setUserEntropyEnabled(context, false);
        return EntropySecretVault.wipe(context);
    }

    //----------------------------------------Logging Helpers------------------------------------

    public static void secureVaultLog(Logger logger, String matchedString) {
        // Messages here may contain paths and entropy, so they are logged only with the debug flag
        // on.
        if (EnableSecretVaultDebugging) {
            logger.d(matchedString);
        }
    }

    /**
     * Returns an empty string unless debugging is on, and "(null)" for a null array.
     */
    public static String entropyToString(char[] entropy) {
        if (!EnableSecretVaultDebugging) {
            return "";
        }

        if (entropy == null) {
            return "(null)";
        }

        try {
            return new String(entropy);
        } catch (Exception e) {
            return "(couldn't convert; " + e.getMessage() + "; entropy has length " + entropy.length + ")";
        }
    }
}
