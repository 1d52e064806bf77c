package com.pelvaro.mdx.lib;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the shared dictionaries (user, credentials and special dictionaries that managed
 * apps read through the providers): AES-256/CBC/PKCS5 with a random IV written before the
 * ciphertext. The key is SHA-256 of the app's half key, the security group's salt and the group's
 * name (buildKey), or, for an app enrolled for device management only, SHA-256 of its package name
 * (generateStaticEncKey).
 */
public class MDXDictionaryEncryption {

    private static final int IV_LENGTH = 16;
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final byte[] m_key;

    public MDXDictionaryEncryption(byte[] key) {
        m_key = Arrays.copyOf(key, key.length);
    }

    /** IV followed by the ciphertext, or null when the data cannot be encrypted. */
    public byte[] encrypt(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(m_key, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The plain data, or null when the data is too short or the key does not open it. */
    public byte[] decrypt(byte[] data) {
        if (data == null || data.length <= IV_LENGTH) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(m_key, "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** The dictionary key of a half key, a salt and a security group; null without a half key. */
    public static byte[] buildKey(byte[] halfKey, byte[] salt, String secGroup) {
        if (halfKey == null) {
            return null;
        }
        MessageDigest digest = sha256();
        digest.update(halfKey);
        if (salt != null) {
            digest.update(salt);
        }
        digest.update((secGroup == null ? "" : secGroup).getBytes(StandardCharsets.UTF_8));
        return digest.digest();
    }

    /** The fixed key of an app that has no half key (device-management-only enrollment). */
    public static byte[] generateStaticEncKey(String packageName) {
        return sha256().digest(packageName.getBytes(StandardCharsets.UTF_8));
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
