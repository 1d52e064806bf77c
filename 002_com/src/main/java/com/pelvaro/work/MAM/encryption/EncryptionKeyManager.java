package com.pelvaro.work.MAM.encryption;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;

import java.util.List;

/**
 * The encryption secrets of the managed apps of one profile: a key and an IV per vault name (the
 * app's package, or its security group's vault). They are kept in the secret vault and, when
 * missing, fetched from the key management service (its vault servers, then the key of the vault
 * name: Base64 of the 32-byte key followed by the 16-byte IV).
 */
public class EncryptionKeyManager
{
    private static final Logger m_logger = Logger.getLogger(EncryptionKeyManager.class);

    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 16;
    private static final String SECURITY_GROUP_VAULT_PREFIX = PolicyParser.VALUE_SECURITY_GROUP + "-";

    private final Context m_context;
    private final int m_profileId;
    private final EncryptionKeyStorage m_storage;

    public EncryptionKeyManager(Context context, int profileId)
    {
        m_context = context;
        m_profileId = profileId;
        m_storage = new EncryptionKeyStorageVault(context);
    }

    /** Whether the app's policies encrypt its private or public files. */
    public static boolean isEncryptionEnabled(PolicyParser policies)
    {
        return !PolicyParser.VALUE_DISABLED.equals(policies.getString(PolicyParser.POLICY_FILE_ENCRYPTION_ENABLE_PRIVATE))
                || !PolicyParser.VALUE_DISABLED.equals(policies.getString(PolicyParser.POLICY_FILE_ENCRYPTION_ENABLE_PUBLIC));
    }

    /** The vault of the app's security group, or null when the app is in none. */
    public static String getSecurityGroupVaultName(PolicyParser policies)
    {
        String group = policies.getString(PolicyParser.POLICY_SECURITY_GROUP);
        return TextUtils.isEmpty(group) ? null : SECURITY_GROUP_VAULT_PREFIX + group;
    }

    /**
     * The key of the vault name: the stored one, or else the one fetched from the key management
     * service (then stored). Null when the service has none.
     */
    public byte[] getEncryptionKey(DSClientExecutionContext executionContext, PolicyParser policies, String packageName,
                                   String vaultName, int encryptionVersion) throws DeliveryServicesException
    {
        byte[][] secrets = getSecrets(executionContext, vaultName);
        return (secrets == null) ? null : secrets[0];
    }

    /** Puts the key and the IV of the vault name into the result bundle for the managed app. */
    public void getEncryptionKeys(DSClientExecutionContext executionContext, String packageName, String vaultName,
                                  PolicyParser policies, Bundle out) throws DeliveryServicesException
    {
        byte[][] secrets = getSecrets(executionContext, vaultName);
        if (secrets == null)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorEncryption);
        }
        out.putByteArray("EncryptionKey-" + vaultName, secrets[0]);
        out.putByteArray("EncryptionIV-" + vaultName, secrets[1]);
    }

    /** The key management service's vault servers of the profile (a session check from inside). */
    public List<String> getVaults(DSClientExecutionContext executionContext, ProfileData profileData) throws DeliveryServicesException
    {
        return profileData.getKeyManagementService(executionContext).getVaultServerURLs(executionContext);
    }

    private byte[][] getSecrets(DSClientExecutionContext executionContext, String vaultName) throws DeliveryServicesException
    {
        if (m_storage.isReady())
        {
            byte[][] stored = m_storage.retrieveSecrets(m_profileId, vaultName);
            if (stored != null)
            {
                return stored;
            }
        }
        ProfileData profile = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(m_context), m_profileId);
        if (profile == null)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorEncryption);
        }
        List<String> vaultServers = getVaults(executionContext, profile);
        if (vaultServers.isEmpty())
        {
            m_logger.e("No vault server for " + vaultName);
            return null;
        }
        String key = profile.getKeyManagementService(executionContext).retrieveKey(executionContext, vaultServers.get(0), vaultName);
        if (key == null)
        {
            return null;
        }
        byte[] raw = Base64.decode(key.trim(), Base64.DEFAULT);
        if (raw.length < KEY_LENGTH + IV_LENGTH)
        {
            m_logger.e("Key of " + vaultName + " is too short");
            return null;
        }
        byte[][] secrets = new byte[2][];
        secrets[0] = new byte[KEY_LENGTH];
        secrets[1] = new byte[IV_LENGTH];
        System.arraycopy(raw, 0, secrets[0], 0, KEY_LENGTH);
        System.arraycopy(raw, KEY_LENGTH, secrets[1], 0, IV_LENGTH);
        if (m_storage.isReady())
        {
            m_storage.storeSecrets(m_profileId, vaultName, secrets[0], secrets[1]);
        }
        return secrets;
    }

    /** Fetches, off the calling thread, the secrets of every installed app of the profile. */
    public static void fetchEncryptionSecretsForAllApps(int profileId)
    {
        new EncryptionKeyfetchThread(profileId).start();
    }

    /** Fetches the secrets (app and security group) of every installed managed app that encrypts. */
    public static void fetchEncryptionSecretsForAllInstalledApps(DSClientExecutionContext executionContext, int profileId)
    {
        Context context = executionContext.getApplicationContext();
        EncryptionKeyManager manager = new EncryptionKeyManager(context, profileId);
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        for (Application app : ApplicationHelper.getInstalledApplicationsList(helper, profileId))
        {
            if (TextUtils.isEmpty(app.m_mampolicies))
            {
                continue;
            }
            PolicyParser policies = new PolicyParser(app.m_mampolicies);
            if (!isEncryptionEnabled(policies))
            {
                continue;
            }
            try
            {
                manager.getEncryptionKey(executionContext, policies, app.m_mamPackage, app.m_mamPackage, PolicyParser.ENCRYPTION_VERSION2);
                String groupVault = getSecurityGroupVaultName(policies);
                if (groupVault != null)
                {
                    manager.getEncryptionKey(executionContext, policies, app.m_mamPackage, groupVault, PolicyParser.ENCRYPTION_VERSION2);
                }
            }
            catch (DeliveryServicesException e)
            {
                m_logger.e("Fetching the secrets of " + app.m_mamPackage + " failed", e);
            }
        }
    }

    /** Moves the secrets kept in the profile database (offline keys) into the secret vault. */
    public static void migrateStoredSecretsToVault(Context context)
    {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        EncryptionKeyStorage from = new EncryptionKeyStorageDb(helper);
        EncryptionKeyStorage to = new EncryptionKeyStorageVault(context);
        Cursor cursor = helper.getDatabase().query(Application.TABLE_NAME,
                new String[]{Application.COLUMN_APPLIST_PROFILE_ID, Application.COLUMN_APPLIST_MAM_PACKAGE},
                Application.COLUMN_APPLIST_MAM_PACKAGE + " IS NOT NULL", null, null, null, null);
        while (cursor.moveToNext())
        {
            int profileId = cursor.getInt(0);
            String packageName = cursor.getString(1);
            byte[][] secrets = from.retrieveSecrets(profileId, packageName);
            if (secrets != null)
            {
                to.storeSecrets(profileId, packageName, secrets[0], secrets[1]);
                from.eraseStoredSecrets(profileId, packageName, packageName);
            }
        }
        cursor.close();
    }
}
