package com.pelvaro.work.MAM.encryption;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.MobileOfflineKeysHelper;
import com.pelvaro.work.log.Logger;

public class EncryptionKeyStorageDb implements EncryptionKeyStorage
{
    public static final int ENCRYPTION_VERSION1 = 1;
    public static final int ENCRYPTION_VERSION2 = 2;

    private Logger m_logger;

    private AndroidDatabaseHelper m_db;

    public EncryptionKeyStorageDb(AndroidDatabaseHelper db)
    {
        m_logger = new Logger(EncryptionKeyStorageDb.class.getName());
        m_db = db;
    }

    /**
     * retrieveSecrets will return the encryption key and the initialization vector.
     * @param accId - account identifier
     * @param userName - user name the secrets belong to
     * @return byte array, or null if there are no valid secrets
     */
    @Override
    public byte[][] retrieveSecrets(int accId, String userName)
    {
        m_logger.d("Retrieving secrets");
        byte[][] secrets = null;
        //Retrieve secrets from the offline key database
        EncryptionSecrets encryptionSecrets = MobileOfflineKeysHelper.getSecretsFromOfflineKeyDB(m_db, accId, userName);
        if (encryptionSecrets != null && !encryptionSecrets.isSecretsInvalid()) {
            //Decrypt the secrets and return the decrypted key pairs
            secrets = encryptionSecrets.retrieveDecryptedSecret();
            if (secrets != null && encryptionSecrets.getEncryptionVersion() < ENCRYPTION_VERSION2) {
                EncryptionKeyStorageDb.this.m_logger.i("Migrating secrets to higher security");
                storeSecrets(accId, userName, secrets[0], secrets[1]);
            }
        }
        else
        {
            m_logger.i("retrieveSecrets: No secrets to retrieve");
        }

        return secrets;
    }

    @Override
    public void storeSecrets(int accId, String userName, byte[] encKeyBytes, byte[] ivBytes)
    {
        // The profile database only gives its secrets up: the caller moves them into the vault, which stores them as version 2.
        m_logger.i("Secrets are not stored in the profile database");
    }

    @Override
    public void eraseStoredSecrets(int accId, String userName, String paramId)
    {
        m_logger.i("Erasing stored secrets");
        // remove the key from the database
        MobileOfflineKeysHelper.deleteOfflineKey(m_db, accId, paramId);
    }

    @Override
    public boolean isReady() {
        // Always ready
        return true;
    }


}
