package com.pelvaro.work.MAM.encryption;

/**
 * Where the per-app (or per-security-group) encryption secrets are kept: the key and the IV of a
 * vault name of a profile.
 */
public interface EncryptionKeyStorage
{
    /** The key and the IV ({key, iv}), or null when none are stored. */
    byte[][] retrieveSecrets(int profileId, String name);

    void storeSecrets(int profileId, String name, byte[] encKeyBytes, byte[] ivBytes);

    void eraseStoredSecrets(int profileId, String name, String paramId);

    /** Whether the storage can be read and written now (a vault must be unlocked). */
    boolean isReady();
}
