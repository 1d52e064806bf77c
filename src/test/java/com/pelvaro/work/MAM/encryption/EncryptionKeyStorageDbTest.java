package com.pelvaro.work.MAM.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;

import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.MobileOfflineKeysHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The offline keys that an earlier release kept in the profile database. */
@RunWith(RobolectricTestRunner.class)
public class EncryptionKeyStorageDbTest {

    private static final int PROFILE = 7;
    private static final String VAULT = "org.example.mail";

    private final AndroidDatabaseHelper helper = AndroidDatabaseHelper.getHelper(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        MobileOfflineKeysHelper.deleteOfflineKey(helper, PROFILE, VAULT);
    }

    /** A version 1 record gives its secrets up for the move into the vault, and stays readable. */
    @Test
    public void aVersion1RecordIsRetrieved() {
        byte[] key = new byte[32];
        byte[] iv = new byte[16];
        Arrays.fill(key, (byte) 1);
        Arrays.fill(iv, (byte) 2);
        byte[] randomSecret = new byte[EncryptionSecrets.getRandomSecretLength(1)];
        Arrays.fill(randomSecret, (byte) 3);
        EncryptionSecrets v1 = EncryptionSecrets.createFromUnencryptedData(key, iv, randomSecret);
        ContentValues row = new ContentValues();
        row.put("profileID", PROFILE);
        row.put("vaultName", VAULT);
        row.put("Secret1", v1.getEncryptedSecret1());
        row.put("Secret2", v1.getEncryptedSecret2());
        row.put("GeneralSecret", v1.getRandomSecret());
        helper.getDatabase().insert("MobileOfflineKeys", null, row);

        EncryptionKeyStorageDb storage = new EncryptionKeyStorageDb(helper);
        byte[][] secrets = storage.retrieveSecrets(PROFILE, VAULT);

        assertArrayEquals(key, secrets[0]);
        assertArrayEquals(iv, secrets[1]);
        byte[][] again = storage.retrieveSecrets(PROFILE, VAULT);
        assertArrayEquals(key, again[0]);
        assertArrayEquals(iv, again[1]);
    }

    /** A version 1 record whose secrets no longer decrypt gives no secrets. */
    @Test
    public void aVersion1RecordThatDoesNotDecryptGivesNoSecrets() {
        ContentValues row = new ContentValues();
        row.put("profileID", PROFILE);
        row.put("vaultName", VAULT);
        row.put("Secret1", new byte[5]);
        row.put("Secret2", new byte[5]);
        row.put("GeneralSecret", new byte[EncryptionSecrets.getRandomSecretLength(1)]);
        helper.getDatabase().insert("MobileOfflineKeys", null, row);

        assertNull(new EncryptionKeyStorageDb(helper).retrieveSecrets(PROFILE, VAULT));
    }
}
