package com.pelvaro.mdx.lib;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the dictionaries that the agent shares with managed apps. A key is the SHA-256 of
 * the half key, the security group's salt and the group name (buildKey), or of the package name
 * when only device management is enrolled (generateStaticEncKey). A blob is a random 16-byte IV
 * followed by the AES/CBC/PKCS5 cipher text.
 */
public class MDXDictionaryEncryption {
    private static final String TAG = "MDXDictionaryEncryption";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_SIZE = 16;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final byte[] mKey;

    public MDXDictionaryEncryption(byte[] key) {
        mKey = key != null ? key.clone() : null;
    }

    /** Returns null when there is no key or the cipher fails. */
    public byte[] encrypt(byte[] data) {
        if (mKey == null || data == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_SIZE];
            if (!Encryption.fillWithRandomBytes(iv)) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mKey, "AES"), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data);
            byte[] result = new byte[IV_SIZE + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_SIZE);
            System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }

    /** Returns null when there is no key, the blob is too short or was written under another key. */
    public byte[] decrypt(byte[] data) {
        if (mKey == null || data == null || data.length <= IV_SIZE) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(mKey, "AES"),
                    new IvParameterSpec(data, 0, IV_SIZE));
            return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        } catch (Exception e) {
            Log.e(TAG, "decrypt failed: " + e.getMessage());
            return null;
        }
    }

    /** The key of a security group; null when the half key or the salt is missing. */
    public static byte[] buildKey(byte[] halfKey, byte[] salt, String secGroup) {
        if (halfKey == null || salt == null) {
            return null;
        }
        MessageDigest digest = sha256();
        digest.update(halfKey);
        digest.update(salt);
        if (secGroup != null) {
            digest.update(secGroup.getBytes(UTF8));
        }
        return digest.digest();
    }

    /** The key used when no half key is exchanged: derived from the package name alone. */
    public static byte[] generateStaticEncKey(String packageName) {
        if (packageName == null) {
            return null;
        }
        return sha256().digest(packageName.getBytes(UTF8));
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
