package com.pelvaro.work.MAM.encryption;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.mdx.lib.PolicyParser;
import com.pelvaro.work.appmanagement.DSDownloadMAMFileHelper;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Application;
import com.pelvaro.work.database.helpers.ApplicationHelper;
import com.pelvaro.work.database.helpers.MobileOfflineKeysHelper;
import com.pelvaro.work.deliveryservices.DSClientExecutionContext;
import com.pelvaro.work.deliveryservices.keymanagementservice.KeyManagementServiceClient;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileData;
import com.pelvaro.work.profile.ProfileManager;
import com.tellelin.monitor.Monitor;

import java.util.Arrays;
import java.util.List;

/**
 * The encryption keys of managed apps. A vault (named after the app's package, or after its
 * security group) holds one key and one IV; the key management service of the profile hands them
 * out. When the EncryptionKeys policy permits offline use ("Offline"), the secrets are kept in
 * the secret vault and served from there; with "Online" they are fetched every time.
 */
public class EncryptionKeyManager
{
    private static final Logger m_logger = Logger.getLogger(EncryptionKeyManager.class);

    /** Bundle keys under which getEncryptionKeys hands a vault's key and IV to the app. */
    public static final String BUNDLE_KEY_PREFIX = "EncryptionKey.";
    public static final String BUNDLE_IV_PREFIX = "EncryptionIV.";

    private final Context m_context;
    private final int m_profileId;
    private final EncryptionKeyStorage m_storage;

    public EncryptionKeyManager(Context context, int profileId)
    {
        m_context = context;
        m_profileId = profileId;
        m_storage = new EncryptionKeyStorageVault(context);
    }

    /** Keys are handed out when the EncryptionKeys policy is Online or Offline. */
    public static boolean isEncryptionEnabled(PolicyParser policies)
    {
        String value = policies.getString(PolicyParser.POLICY_ENCRYPTION_KEYS);
        return PolicyParser.VALUE_ONLINE.equalsIgnoreCase(value) || PolicyParser.VALUE_OFFLINE.equalsIgnoreCase(value);
    }

    /** The vault shared by the apps of the app's security group, or null when it has none. */
    public static String getSecurityGroupVaultName(PolicyParser policies)
    {
        String group = policies.getString(PolicyParser.POLICY_SECURITY_GROUP);
        if (TextUtils.isEmpty(group))
        {
            return null;
        }
        return PolicyParser.VALUE_SECURITY_GROUP + "." + group;
    }

    /**
     * Puts the key and the IV of the vault into out. Nothing is put when they cannot be had.
     */
    public void getEncryptionKeys(DSClientExecutionContext context, String packageName, String vaultName, PolicyParser policies, Bundle out)
            throws DeliveryServicesException
    {
        byte[][] secrets = getSecrets(context, policies, packageName, vaultName, EncryptionKeyStorageDb.ENCRYPTION_VERSION2);
        if (secrets != null)
        {
            out.putByteArray(BUNDLE_KEY_PREFIX + vaultName, secrets[0]);
            out.putByteArray(BUNDLE_IV_PREFIX + vaultName, secrets[1]);
        }
    }

    /** The key of the vault, or null when the service gave none. */
    public byte[] getEncryptionKey(DSClientExecutionContext context, PolicyParser policies, String packageName, String vaultName, int encryptionVersion)
            throws DeliveryServicesException
    {
        byte[][] secrets = getSecrets(context, policies, packageName, vaultName, encryptionVersion);
        return (secrets != null) ? secrets[0] : null;
    }

    /**
     * The vault servers that the profile's key management service lists; null when the profile
     * has no such service.
     */
    public List<String> getVaults(DSClientExecutionContext context, ProfileData profileData) throws DeliveryServicesException
    {
        if (profileData == null || profileData.getAccountServices() == null
                || TextUtils.isEmpty(profileData.getAccountServices().m_keyManagementServiceAddress))
        {
            m_logger.w("No key management service for profile " + m_profileId);
            return null;
        }
        KeyManagementServiceClient client = profileData.getKeyManagementService(context);
        return client.getVaultServerURLs(context);
    }

    private byte[][] getSecrets(DSClientExecutionContext context, PolicyParser policies, String packageName, String vaultName, int encryptionVersion)
            throws DeliveryServicesException
    {
        boolean offlineAllowed = PolicyParser.VALUE_OFFLINE.equalsIgnoreCase(policies.getString(PolicyParser.POLICY_ENCRYPTION_KEYS));
        if (offlineAllowed && m_storage.isReady())
        {
            byte[][] stored = m_storage.retrieveSecrets(m_profileId, vaultName);
            if (stored != null)
            {
                return stored;
            }
        }

        byte[][] fetched = fetchSecrets(context, vaultName, encryptionVersion);
        if (fetched != null && offlineAllowed && m_storage.isReady())
        {
            m_storage.storeSecrets(m_profileId, vaultName, fetched[0], fetched[1]);
        }
        if (fetched == null)
        {
            m_logger.w("No encryption key for " + vaultName + " of " + packageName);
        }
        return fetched;
    }

    /**
     * Asks the vault servers in turn for the vault's secret: its Base64 form holds the key
     * (16 bytes for version 1, 32 for version 2) followed by the 16-byte IV.
     */
    private byte[][] fetchSecrets(DSClientExecutionContext context, String vaultName, int encryptionVersion)
            throws DeliveryServicesException
    {
        ProfileData profileData = ProfileManager.getProfile(AndroidDatabaseHelper.getHelper(m_context), m_profileId);
        List<String> vaults = getVaults(context, profileData);
        if (vaults == null || vaults.isEmpty())
        {
            return null;
        }
        int keyLength = EncryptionSecrets.getKeyLength(encryptionVersion);
        int ivLength = EncryptionSecrets.getIvLength(encryptionVersion);
        if (keyLength == 0)
        {
            throw new DeliveryServicesException(AsyncTaskStatus.StatusErrorEncryption);
        }
        KeyManagementServiceClient client = profileData.getKeyManagementService(context);
        for (String vault : vaults)
        {
            context.throwIfCancelled();
            String answer = client.retrieveKey(context, vault, vaultName);
            if (TextUtils.isEmpty(answer))
            {
                continue;
            }
            byte[] secret;
            try
            {
                secret = Base64.decode(answer.trim(), Base64.DEFAULT);
            }
            catch (IllegalArgumentException e)
            {
                m_logger.e("Vault " + vault + " answered no Base64 secret");
                continue;
            }
            if (secret.length < keyLength + ivLength)
            {
                m_logger.e("Vault " + vault + " answered a secret of " + secret.length + " bytes");
                continue;
            }
            byte[] key = Arrays.copyOfRange(secret, 0, keyLength);
            byte[] iv = Arrays.copyOfRange(secret, keyLength, keyLength + ivLength);
            Arrays.fill(secret, (byte) 0);
            return new byte[][] { key, iv };
        }
        return null;
    }

    /** Fetches the secrets of every installed app of the profile on a thread of its own. */
    public static void fetchEncryptionSecretsForAllApps(int profileId)
    {
        new EncryptionKeyfetchThread(profileId).start();
    }

    /** Fetches (and keeps, where the policy allows) the secrets of every installed app of the profile. */
    public static void fetchEncryptionSecretsForAllInstalledApps(DSClientExecutionContext context, int profileId)
    {
        Context appContext = Monitor.getAppContext();
        List<Application> apps = ApplicationHelper.getInstalledApplicationsList(AndroidDatabaseHelper.getHelper(appContext), profileId);
        for (Application app : apps)
        {
            try
            {
                DSDownloadMAMFileHelper.getEncryptionKeysIfNeeded(context, appContext, app);
            }
            catch (DeliveryServicesException e)
            {
                m_logger.e("Fetching encryption secrets failed for " + app.m_mamPackage, e);
            }
        }
    }

    /**
     * Moves the secrets that older versions kept in the profile database into the secret vault,
     * then deletes them from the database.
     */
    public static void migrateStoredSecretsToVault(Context context)
    {
        AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(context);
        EncryptionKeyStorage database = new EncryptionKeyStorageDb(helper);
        EncryptionKeyStorage vault = new EncryptionKeyStorageVault(context);
        for (EncryptionSecrets secrets : MobileOfflineKeysHelper.getAllSecretsFromOfflineKeyDB(helper))
        {
            byte[][] plain = secrets.isSecretsInvalid() ? null : secrets.retrieveDecryptedSecret();
            if (plain != null)
            {
                vault.storeSecrets(secrets.getProfileId(), secrets.getVaultName(), plain[0], plain[1]);
            }
            database.eraseStoredSecrets(secrets.getProfileId(), null, secrets.getVaultName());
        }
    }
}
