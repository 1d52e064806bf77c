package com.pelvaro.work.MAM.encryption;

import android.content.ContentValues;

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
        m_logger.i("Storing secrets");
        // As in the vault: a stored random secret of the current length is reused, and a missing or
        // version 1 one is replaced with fresh random bytes, so the record is written as version 2.
        int randomSecretLength = EncryptionSecrets.getRandomSecretLength(ENCRYPTION_VERSION2);
        byte[] randomSecret = MobileOfflineKeysHelper.getRandomSecret(m_db, accId, userName);
        if ((randomSecret == null) || (randomSecret.length != randomSecretLength))
        {
            randomSecret = new byte[randomSecretLength];
            if (!WorxCrypto.fillWithRandom(randomSecret))
            {
                m_logger.e("storeSecrets: filling with random secret failed!");
                return;
            }
        }
        EncryptionSecrets secrets = EncryptionSecrets.createFromUnencryptedData(encKeyBytes, ivBytes, randomSecret);
        if (secrets != null)
        {
            ContentValues values = new ContentValues();
            values.put("profileID", accId);
            values.put("vaultName", userName);
            values.put("Secret1", secrets.getEncryptedSecret1());
            values.put("Secret2", secrets.getEncryptedSecret2());
            values.put("GeneralSecret", secrets.getRandomSecret());
            String[] selectionArgs = new String[] { String.valueOf(accId), userName };
            if (m_db.getDatabase().update("MobileOfflineKeys", values, "profileID = ? AND vaultName = ?", selectionArgs) == 0)
            {
                m_db.getDatabase().insert("MobileOfflineKeys", null, values);
            }
        }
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
