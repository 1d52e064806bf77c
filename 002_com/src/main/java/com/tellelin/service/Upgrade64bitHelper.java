/*
 * Migrates stored secrets when this 64-bit build is installed over an earlier release.
 * handleVaultMigrate checks the previous version, whether an RSA key is available and site 1's
 * offline password flag. When migration is needed it sets the 32-bit upgrade flag, wipes and
 * recreates the secret vaults, refills them from the "sharedpref32bitinterim" preferences and may
 * clear the device's reset-password token. The same preferences back the instance checks for the
 * saved PIN and saved entropy, which use the context given to the constructor. The vaults must be
 * recreated before populateVaultWithUpgradeData writes to them.
 */
package com.tellelin.service;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.EntropySecretVault;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.pelvaro.work.security.exception.InvalidEntropyException;
import com.pelvaro.work.securityutils.SecretKeyDecryptor;
import com.tellelin.Util;
import com.tellelin.configuration.PasswordActivity;
import com.tellelin.samsungmdm.Check;

import java.util.Arrays;

public class Upgrade64bitHelper {
    /**
     * Context given at construction; the PIN and entropy checks, isUserEntropyEnabled and
     * clearResetPasswordToken use it rather than the context passed to handleVaultMigrate, so both
     * should refer to the same app.
     */
    private Context mContext;
    public static final String VERSION_VAULT_MIGRATE = "20.2.0";
    /**
     * Previous releases that compare below this version take the exception flow, and
     * vaultMigrateNeeded never asks for migration for them.
     */
    private static String interim32bitRelease = "20.6.5";
    /**
     * Previous releases at or above this version are treated as already 64-bit; they migrate only
     * when the generic vault cannot be opened but upgrade data remains.
     */
    private static String first64BitRelease = "20.7.0";
    private static Logger logger = new Logger(Upgrade64bitHelper.class.getSimpleName());

    public Upgrade64bitHelper(Context context) {
        this.mContext = context;
    }

    /**
     * check if handling is required for 64 bit vault migration
     *
     * @param context
     * @param prevReleaseMajorVersion
     * @param prevReleaseMinorVersion
     * @param prevReleaseBuildNumberVersion
     * @param is64Bit
     */
    public void handleVaultMigrate(Context context, int prevReleaseMajorVersion, int prevReleaseMinorVersion,
                                   int prevReleaseBuildNumberVersion, boolean is64Bit) {
        // Nothing happens unless the build is 64-bit and FTU is complete. In that case the upgrade
        // flag is always written, true or false, below; otherwise it is left as it was.
        logger.i("handleVaultMigrate() oldVersionMajor:" + prevReleaseMajorVersion + " oldVersionMinor:"
                + prevReleaseMinorVersion + " oldVersionBuild:" + prevReleaseBuildNumberVersion);
        if (is64Bit && WorkUtils.isFtuComplete(context)) {
            logger.i("handleVaultMigrate() Device is 64 bit and FTU completed");
            AndroidDatabaseHelper masterHelper = AndroidDatabaseHelper.getHelper(context);
            // Site 1 is read only for its offline password flag; a null result just turns off the
            // PIN creation case.
            Site siteConfig = SiteHelper.getAccount(masterHelper, 1);
            boolean isVaultMigrateNeeded = vaultMigrateNeeded(context, prevReleaseMajorVersion,
                    prevReleaseMinorVersion, prevReleaseBuildNumberVersion);
            boolean isExceptionFlow = false, isExceptionFlowPinCreation = false;
            // Exception flow means the previous release compares below 20.6.5 or no RSA key is
            // available. Migration itself requires a previous release at or above 20.6.5, so
            // inside the migration branch this flag can only come from a missing RSA key. For
            // example, such a release with no key migrates in exception flow, while 20.5.0 never
            // migrates.
            if (!isprevReleasegreaterthanorequal32bitinterim(prevReleaseMajorVersion,
                    prevReleaseMinorVersion, prevReleaseBuildNumberVersion) || !Utils.isRSAKeyAvailable()) {
                isExceptionFlow = true;
            }

            //check if exception scenarion pin creation
            if (isExceptionFlow && siteConfig != null && siteConfig.isOfflinePasswordFlagEnabled()) {
                isExceptionFlowPinCreation = true;
            }

            if (isVaultMigrateNeeded) {

                //1. Mark the upgrade from 32 bit
                WorkUtils.setUpgradeFrom32Bit(context, true);

                if (isExceptionFlowPinCreation) {
                    clearOfflinePassword(siteConfig);
                }

                //2. Delete and recreate secret vaults
                SecretVaultUtil.wipeAndClearSecretVaults(context);
                logger.i("handleVaultMigrate() Successfully wiped secret vaults");

                SecretVaultUtil.createSecretVaults(context);
                logger.i("handleVaultMigrate() Successfully recreated secret vaults");

                //3. Read from upgrade shared preference and populate vault
                populateVaultWithUpgradeData(context, isExceptionFlow);
                // In exception flow the populate call returns at once, leaving the new vaults
                // empty. The entropy flag is read from the first site profile through mContext,
                // which need not be site 1.
                boolean isEntropyEnabled = isUserEntropyEnabled();

                // when user entropy and pin creation is not enabled clear the upgrade flag
                if (!isEntropyEnabled && !isExceptionFlowPinCreation) {
                    // The flag stays true only when user entropy is on or in the PIN creation
                    // case. For example, entropy off and no PIN creation resets it to false here.
                    logger.i("handleVaultMigrate() user entropy not enabled");
                    WorkUtils.setUpgradeFrom32Bit(context, false);
                }
                logger.i("handleVaultMigrate() isEntropyEnabled:" + isEntropyEnabled + " isExceptionFlowPinCreation:"
                        + isExceptionFlowPinCreation + " isExceptionFlow:" + isExceptionFlow);

                //4. In case of exception clear the password reset token
                clearResetPasswordToken(isExceptionFlow);
            } else {
                // No migration needed: this covers a previous release below 20.6.5, or one already
                // 64-bit with an openable vault or no upgrade username. The flag is cleared.
                WorkUtils.setUpgradeFrom32Bit(context, false);
            }
        }
    }

    /**
     * check if the previous release was the 32 bit version and it is upgrading to 64 bit version
     * for vaultmigration.
     */
    boolean vaultMigrateNeeded(Context context, int prevReleaseMajorVersion, int prevReleaseMinorVersion,
                               int prevReleaseBuildNumberVersion) {
        // Three outcomes. Below the interim release gives false. At or above it but below 20.7.0
        // gives true. At or above 20.7.0 gives true only when the generic vault is missing or
        // fails to open and the upgrade preferences still hold a non-empty username.
        boolean isVaultMigrateNeeded = false;
        if (isprevReleasegreaterthanorequal32bitinterim(prevReleaseMajorVersion, prevReleaseMinorVersion,
                prevReleaseBuildNumberVersion)) {
            logger.i("handleVaultMigrate() previous release >= 32 bit interim release");
            if (!isprevReleasegreaterthanorequalfirst64bitrelease(prevReleaseMajorVersion, prevReleaseMinorVersion,
                    prevReleaseBuildNumberVersion)) {
                logger.i("handleVaultMigrate() 64 bit vault migration is required");
                isVaultMigrateNeeded = true;
            } else {
                logger.i("handleVaultMigrate() previous release already 64 bit");
                // Previous version is already 64 bit, but the generic vault cannot be opened
                // while upgrade data is still present.
                if (!canGenericVaultbeOpened(context)) {
                    // A non-empty username is the only sign of leftover upgrade data checked here;
                    // other keys are not looked at.
                    String username = Utils.getString(getUpgradeSharedPreference(context), "username", null);
                    if (!TextUtils.isEmpty(username)) {
                        logger.i("handleVaultMigrate() Generic vault cannot be opened and upgrade data exists");
                        isVaultMigrateNeeded = true;
                    }
                }
            }
        } else {
            logger.i("handleVaultMigrate() previous release was not 32 bit interim release. User " +
                    "skipped the interim release");
        }
        return isVaultMigrateNeeded;
    }

    /**
     * populate all data from the shared preferences
     *
     * @param context
     */
    void populateVaultWithUpgradeData(Context context, boolean isExceptionFlow) {
        // Returns without writing on a null context, and also in exception flow, so in both cases
        // the recreated vaults get none of the upgrade data.
        if (context == null) {
            logger.w("Context is null in populateVaultWithUpgradeData()");
            return;
        }

        if (isExceptionFlow) {
            logger.w("ExceptionFlow. Skip populate vault data during 64bit upgrade.");
            return;
        }

        // Username, entropy flag, LDAP attributes, pinning version and the three ids are written
        // straight to the generic vault without a null check. The byte values go through helpers
        // that skip missing keys and log failures, so one bad entry does not stop the rest.
        SharedPreferences sharedPreferences =
                getUpgradeSharedPreference(context);
        GenericSecretVault.setStringValue(context, "username",
                Utils.getString(sharedPreferences, "username", null));
        GenericSecretVault.setUserEntropyEnabled(context, Utils.getBoolean(sharedPreferences,
                "userEntropyEnabled", false));
        GenericSecretVault.setStringValue(context, "LDAP_ATTRIBUTES",
                Utils.getlargeString(sharedPreferences, "LDAP_ATTRIBUTES", null));

        /* Entropy vault */
        setEntropyVaultValue(context, "agPassword",
                Utils.getByte(sharedPreferences, "agPassword", null));
        setEntropyVaultValue(context, "agPasswordEncryptedWithWorxPin",
                Utils.getByte(sharedPreferences, "agPasswordEncryptedWithWorxPin", null));
        setEntropyVaultValue(context, "adPasswordRandomNumber",
                Utils.getByte(sharedPreferences, "adPasswordRandomNumber", null));
        setEntropyVaultValue(context, "adPasswordEncryptedRandomNumber",
                Utils.getByte(sharedPreferences, "adPasswordEncryptedRandomNumber",
                        null));
        setEntropyVaultValue(context, "worxPinHash",
                Utils.getByte(sharedPreferences, "worxPinHash", null));
        setEntropyVaultValue(context, "worxPinSalt",
                Utils.getLargeByte(sharedPreferences, "worxPinSalt", null));
        setEntropyVaultValue(context, "worxPinIterationCount",
                Utils.getByte(sharedPreferences, "worxPinIterationCount", null));

        setEntropyVaultValue(context, "authControllerSecureStorage",
                Utils.getLargeByte(sharedPreferences,
                        "authControllerSecureStorage", null));

        /* Generic Vault */
        setGenericVaultValue(context, "worxPinHistory",
                Utils.getLargeByte(sharedPreferences, "worxPinHistory", null));
        setGenericVaultValue(context, "agUserCertPassword",
                Utils.getByte(sharedPreferences, "agUserCertPassword", null));
        setGenericVaultValue(context, "PASSCODE_MAX_ATTEMPTS",
                Utils.getByte(sharedPreferences, "PASSCODE_MAX_ATTEMPTS", null));
        setGenericVaultValue(context, "enterpriseLogonReason",
                Utils.getByte(sharedPreferences, "enterpriseLogonReason", null));

        setGenericVaultValue(context, "serverCertPinningKey",
                Utils.getLargeByte(sharedPreferences, "serverCertPinningKey",
                        null));
        GenericSecretVault.setStringValue(context, "serverCertPinningVersion",
                Utils.getString(sharedPreferences, "serverCertPinningVersion",
                        null));

        GenericSecretVault.setStringValue(context, "userId",
                Utils.getString(sharedPreferences, "userId", null));
        GenericSecretVault.setStringValue(context, "customerId",
                Utils.getString(sharedPreferences, "customerId", null));
        GenericSecretVault.setStringValue(context, "deviceId",
                Utils.getString(sharedPreferences, "deviceId", null));

        setGenericVaultValue(context, "safetyNetBasicIntegrity",
                Utils.getByte(sharedPreferences, "safetyNetBasicIntegrity", null));
        setGenericVaultValue(context, "safetyNetCTSProfileMatch",
                Utils.getByte(sharedPreferences, "safetyNetCTSProfileMatch", null));

        // Only populate if there was a value earlier.
        if (Utils.getInt(sharedPreferences, "safetyNetAttestSchedule",
                GenericSecretVault.INCORRET_INT_VALUE) != GenericSecretVault.INCORRET_INT_VALUE) {
            // INCORRET_INT_VALUE marks a missing key, so the schedule and touch flag are copied
            // only when a real value was stored. Each preference is read twice, once to test and
            // once to write.
            GenericSecretVault.setIntValue(context, "safetyNetAttestSchedule",
                    Utils.getInt(sharedPreferences, "safetyNetAttestSchedule",
                            GenericSecretVault.INCORRET_INT_VALUE));
        }

        // Only populate if there was a value earlier.
        if (Utils.getInt(sharedPreferences, "touchIdEnabled",
                GenericSecretVault.INCORRET_INT_VALUE) != GenericSecretVault.INCORRET_INT_VALUE) {
            GenericSecretVault.setIntValue(context, "touchIdEnabled",
                    Utils.getInt(sharedPreferences, "touchIdEnabled",
                            GenericSecretVault.INCORRET_INT_VALUE));
        }

        setGenericVaultValue(context, "resetDevicePasswordToken",
                Utils.getLargeByte(sharedPreferences, "resetDevicePasswordToken", null));

        setGenericVaultValue(context, "isPasswordTokenCreated",
                Utils.getByte(sharedPreferences, "isPasswordTokenCreated", null));

        setGenericVaultValue(context, "resetDevicePasswordClientProperty",
                Utils.getByte(sharedPreferences, "resetDevicePasswordClientProperty",
                        null));

        // Logged even when single writes failed; those failures show only in the helpers' error
        // logs.
        logger.i("Populated vault with upgrade data");
    }


    /**
     * Writes one value to the entropy vault. A null value is skipped and any exception is logged
     * and swallowed; both cases return false.
     */
    private boolean setEntropyVaultValue(Context context, String key, byte[] value) {
        boolean result = false;
        if (value != null) {
            try {
                result = EntropySecretVault.setValue(context, key, value);
            } catch (Exception e) {
                logger.e("setEntropyVaultValue(): Failed to set val for " + key, e);
            }
        }
        return result;
    }

    /**
     * Same behaviour as setEntropyVaultValue, but for the generic vault.
     */
    private boolean setGenericVaultValue(Context context, String key, byte[] value) {
        boolean result = false;
        if (value != null) {
            try {
                result = GenericSecretVault.setValue(context, key, value);
            } catch (Exception e) {
                logger.e("setGenericVaultValue(): Failed to set val for " + key, e);
            }
        }
        return result;
    }

    /**
     * validate the worxpin stored in the sharedfile
     *
     * @return true/false
     */
    public boolean isWorxPinPresent() {
        // True only when hash, salt and iteration count are all present in the upgrade
        // preferences; their contents are not checked, and a null mContext gives false.
        if (null != mContext) {
            SharedPreferences upgradeSharedPreference =
                    getUpgradeSharedPreference(mContext);
            byte[] worxPinHash = Utils.getByte(upgradeSharedPreference, "worxPinHash",
                    null);
            byte[] worxPinSalt = Utils.getLargeByte(upgradeSharedPreference,
                    "worxPinSalt", null);
            byte[] worxPinIterationCount = Utils.getByte(upgradeSharedPreference,
                    "worxPinIterationCount", null);
            if (null != worxPinHash && null != worxPinSalt && null != worxPinIterationCount) {
                return true;
            }
        }
        return false;
    }

    /**
     * verify the worxpin and the hash stored
     *
     * @param worxPin
     * @return true/false
     */
    public boolean validateWorxPinWithSavedHash(String worxPin) {
        // A null context or empty PIN returns false before the preferences are touched.
        if (mContext != null && !TextUtils.isEmpty(worxPin)) {
            SharedPreferences upgradeSharedPreference = getUpgradeSharedPreference(mContext);
            byte[] worxPinHash = Utils.getByte(upgradeSharedPreference, "worxPinHash",
                    null);
            byte[] worxPinSalt = Utils.getLargeByte(upgradeSharedPreference, "worxPinSalt", null);
            byte[] iterCountBytes = Utils.getByte(upgradeSharedPreference, "worxPinIterationCount", null);
            // The iteration count is stored as bytes and decoded from offset 0. Counts below 1024
            // are rejected before any key derivation; for example, 1000 returns false.
            int iterCount = com.pelvaro.work.Utils.convertByteArrayToInt(iterCountBytes, 0);

            if (iterCount < 1024) {
                return false;
            }

            if (worxPinHash == null || worxPinSalt == null) {
                return false;
            }

            // The stored hash is decrypted with a key built from the entered PIN, salt and
            // iteration count. The PIN is accepted only if the decrypted bytes equal the PIN's own
            // bytes, so a wrong PIN fails whether decryption returns null or different bytes.
            SecretKeyDecryptor decryptionHelper = new SecretKeyDecryptor(worxPin.toCharArray(),
                    worxPinSalt, iterCount);

            byte[] plainTextHash = decryptionHelper.getPlainText(worxPinHash);
            if (plainTextHash != null) {
                byte[] worxPinBytes = com.pelvaro.work.Utils.convertStringToBytes(worxPin);
                if ((worxPinBytes != null) && Arrays.equals(plainTextHash, worxPinBytes)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * verify the ad password with saved entropy
     *
     * @param adPassword
     * @return true/false
     */
    public boolean validateADPasswordwithSavedEntropy(String adPassword) {
        if (mContext != null && !TextUtils.isEmpty(adPassword)) {
            byte[] adPasswordBytes = com.pelvaro.work.Utils.convertStringToBytes(adPassword);
            // The saved entropy is compared byte for byte with the password's bytes, so the match
            // is exact and case-sensitive. A missing key or failed conversion gives false.
            byte[] savedEntropy = Utils.getByte(getUpgradeSharedPreference(mContext), "userentropy", null);
            if (savedEntropy != null && adPasswordBytes != null) {
                return Arrays.equals(savedEntropy, adPasswordBytes);
            }
        }
        return false;
    }

    /**
     * get the user entropy flag from the first available site profile
     *
     * @return
     */
    private boolean isUserEntropyEnabled() {
        // Always used first available site profile.
        boolean isUserEntropyEnabled = false;
        // Only the first cursor row is used. An empty cursor, an id of -1, a missing site or any
        // exception all give false, and the cursor is closed in finally either way.
        Cursor cursor = null;
        try {
            AndroidDatabaseHelper masterHelper = AndroidDatabaseHelper.getHelper(mContext);
            cursor = SiteHelper.getAllProfilesWithColumns(masterHelper, new String[]{"_id", "siteType"});
            if (cursor.moveToFirst()) {
                int siteId = cursor.getInt(cursor.getColumnIndex("_id"));
                if (siteId != -1) {
                    Site siteConfig = SiteHelper.getAccount(masterHelper, siteId);
                    if (siteConfig != null) {
                        isUserEntropyEnabled = siteConfig.isUserEntropyFlagEnabled();
                    }
                }
            }
        } catch (Exception e) {
            logger.e("Exception in isUserEntropyEnabled()", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isUserEntropyEnabled;
    }

    /**
     * get the preferance file
     *
     * @param context
     * @return
     */
    public static SharedPreferences getUpgradeSharedPreference(Context context) {
        // A null context gives null rather than an exception.
        if (context == null) {
            return null;
        }
        // Every preference read in this class goes through this one private file.
        return context.getSharedPreferences("sharedpref32bitinterim", Context.MODE_PRIVATE);
    }

    /**
     * check if previous version is greater than or equal to 32 bit interim release version - 20.6.5
     *
     * @param prevReleaseMajorVersion
     * @param prevReleaseMinorVersion
     * @param prevReleaseBuildNumberVersion
     * @return
     */
    private boolean isprevReleasegreaterthanorequal32bitinterim(int prevReleaseMajorVersion,
                                                                int prevReleaseMinorVersion,
                                                                int prevReleaseBuildNumberVersion) {
        // The previous version is rebuilt as major.minor.build, for example 20, 6, 8 gives
        // "20.6.8". A comparison result of 0 or 1 counts as at or above 20.6.5; any other result
        // counts as older.
        Integer result = Util.versionComparison(prevReleaseMajorVersion + "."
                + prevReleaseMinorVersion + "." + prevReleaseBuildNumberVersion, interim32bitRelease);
        if (result == 0 || result == 1) {
            return true;
        }
        return false;
    }

    /**
     * check if previous version is greater than or equal to 64 bit release version - 20.7.0
     *
     * @param prevReleaseMajorVersion
     * @param prevReleaseMinorVersion
     * @param prevReleaseBuildNumberVersion
     * @return
     */
    private boolean isprevReleasegreaterthanorequalfirst64bitrelease(int prevReleaseMajorVersion,
                                                                     int prevReleaseMinorVersion,
                                                                     int prevReleaseBuildNumberVersion) {
        // Same test as the interim check, but against 20.7.0.
        Integer result = Util.versionComparison(prevReleaseMajorVersion
                + "." + prevReleaseMinorVersion + "." + prevReleaseBuildNumberVersion, first64BitRelease);
        if (result == 0 || result == 1) {
            return true;
        }
        return false;
    }

    /**
     * check if generic vault can be opened
     *
     * @param context
     * @return
     */
    private boolean canGenericVaultbeOpened(Context context) {
        // exists is checked first, so open is attempted only on a vault that is present.
        return com.pelvaro.work.security.GenericSecretVault.exists(context)
                && com.pelvaro.work.security.GenericSecretVault.open(context);
    }

    /**
     * clear the clear reset password token during exception scenario.
     *
     * @return
     */
    private boolean clearResetPasswordToken(boolean isExceptionFlow) {
        boolean isClearResetPasswordSuccess = false;
        // Requires Android 8.0 or later and a non-null context. Outside exception flow nothing is
        // cleared and false is returned.
        if (mContext != null && Util.ATLEAST_OREO) {
            // Devices Android 8.0 and above only
            if (isExceptionFlow) {
                // When AFW-enrolled, the token is cleared through DevicePolicyManager for this
                // app's admin component. Otherwise the vendor API path runs only on Android 9 or
                // later, and devices matching neither path keep their token.
                if (EMMUtil.isAFWEnrolled(mContext)) {
                    DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context
                            .DEVICE_POLICY_SERVICE);
                    isClearResetPasswordSuccess = dpm.clearResetPasswordToken(
                            AndroidWorkProvider.getComponentName(mContext));
                    logger.i("handleVaultMigrate() clear reset pass token result : "
                            + isClearResetPasswordSuccess);
                } else if (Check.haveSamsungAPI(mContext) && Util.ATLEAST_PIE) {
                    isClearResetPasswordSuccess = PasswordActivity.clearPasswordResetToken(mContext);
                    logger.i("handleVaultMigrate() clear reset pass token result : "
                            + isClearResetPasswordSuccess);
                }
            }
        }
        return isClearResetPasswordSuccess;
    }

    /**
     * clear the offline password off user
     *
     * @param siteConfig
     */
    private void clearOfflinePassword(Site siteConfig) {
        try {
            // A failure to clear is logged and swallowed so the vault wipe and rebuild still run.
            if (siteConfig != null) {
                SiteHelper.clearOfflinePassword(siteConfig);
            }
        } catch (InvalidEntropyException e) {
            logger.e("Failed to clear offline password", e);
        }
    }

}
