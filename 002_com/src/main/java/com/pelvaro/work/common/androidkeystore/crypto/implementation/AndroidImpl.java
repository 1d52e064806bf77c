/*
 * Wraps the Android Keystore to create, fetch and delete one fixed AES key and one fixed RSA key
 * pair, and to encrypt or decrypt bytes with them. Each operation first opens the platform
 * keystore through getAndroidKeyStore, so key material stays under fixed aliases across calls. The
 * obtain methods return an EncryptKey holding the alias and either a secret key or a key pair; the
 * encrypt methods return an EncryptData that pairs the ciphertext with the cipher's IV. Callers
 * must obtain a key before encrypting, and must pass the same EncryptData back to the matching
 * decrypt method.
 */
package com.pelvaro.work.common.androidkeystore.crypto.implementation;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.pelvaro.work.common.androidkeystore.crypto.api.EncryptData;
import com.pelvaro.work.common.androidkeystore.crypto.api.EncryptKey;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class AndroidImpl {

    public static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * On API level M and above the KeyProperties constant is used, otherwise the literal name;
     * both spell the same algorithm, so the values later combined into transformations match
     * either way.
     */
    public static final String ALGORITHM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? KeyProperties.KEY_ALGORITHM_AES : "AES";

    private static final String ALGORITHM_BLOCK_MODE =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? KeyProperties.BLOCK_MODE_CTR : "CTR";
    private static final String ENCRYPTION_PADDING =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        ? KeyProperties.ENCRYPTION_PADDING_NONE : "NoPadding";

    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /**
     * Built from the three constants above, for example "AES/CTR/NoPadding". CTR needs no padding,
     * so ciphertext length equals plaintext length.
     */
    private static final String AES_TRANSFORMATION = ALGORITHM + "/" + ALGORITHM_BLOCK_MODE + "/" + ENCRYPTION_PADDING;

    private static final String AES_KEY_ALIAS = "aesKeyAlias";
    private static final String RSA_KEY_ALIAS = "rsakeyAlias";

    private static final int AES_KEY_SIZE = 256;
    private static final int RSA_KEY_SIZE = 4_096;

    /**
     * Removing an alias that is not present does nothing and raises no error; only a null alias is
     * rejected.
     */
    public void deleteKey(String alias) throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException{
        if(alias == null){
            throw new IllegalArgumentException("deleteKey: Key Alias is null");
        }

        KeyStore keyStore = getAndroidKeyStore();

        // check if key exists
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
        }
    }

    public static KeyStore getAndroidKeyStore() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // A KeyStore must be loaded before any lookup. The Android keystore takes no input stream,
        // so null is passed here.
        keyStore.load(null);
        return keyStore;
    }

    public EncryptData encryptAES(EncryptKey key, byte[] data) throws
        NoSuchAlgorithmException,
        NoSuchPaddingException,
        InvalidKeyException,
        BadPaddingException,
        IllegalBlockSizeException
    {
        if (key == null) {
            throw new IllegalArgumentException("encryptAES: CryptoKey is null");
        }

        if (data == null) {
            throw new IllegalArgumentException("encryptAES: Data is null");
        }

        if (data.length == 0) {
            throw new IllegalArgumentException("encryptAES: Data length is 0");
        }

        // The key is generated with randomized encryption required, so no IV is supplied here and
        // the cipher picks a fresh one on each call.
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key.getKey());
        EncryptData encryptData = new EncryptData();
        // The IV is read after init and before doFinal, and it is kept with the ciphertext because
        // decryptAES needs the same IV to rebuild the counter stream.
        encryptData.setIv(cipher.getIV());
        byte[] encryptedBytes = cipher.doFinal(data);

        encryptData.setBytes(encryptedBytes);

        return encryptData;
    }

    public EncryptKey obtainAESKey() throws KeyStoreException,
            CertificateException,
            NoSuchAlgorithmException,
            IOException,
            UnrecoverableKeyException,
            InvalidAlgorithmParameterException,
            NoSuchProviderException {

        KeyStore keyStore = getAndroidKeyStore();

        // check if key exists
        Key keyStoreKey = keyStore.getKey(AES_KEY_ALIAS, null);

        final EncryptKey encryptKey;
        if (keyStoreKey != null) {

            encryptKey = new EncryptKey(AES_KEY_ALIAS, keyStoreKey);
        } else {
            // generate new key
            KeyGenerator keyGenerator = KeyGenerator.getInstance(
                ALGORITHM,
                AndroidImpl.ANDROID_KEY_STORE);
            SecureRandom rng = new SecureRandom();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Customize parameters

                //The KeyGenParameterSpec can be used to select a key size
                // and optional security parameters when initializing a KeyGenerator
                // or a KeyPairGenerator.
                KeyGenParameterSpec keyGenParameterSpec = new KeyGenParameterSpec.
                    Builder(AES_KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(ALGORITHM_BLOCK_MODE)
                    .setEncryptionPaddings(ENCRYPTION_PADDING)
                    .setRandomizedEncryptionRequired(true)
                    .setKeySize(AES_KEY_SIZE)
                    .build();

                keyGenerator.init(keyGenParameterSpec, rng);
            } else {
                // Below API level M only the key size and random source are set, which gives a
                // 256-bit key, that is 32 bytes.
                keyGenerator.init(AES_KEY_SIZE, rng);
            }

            SecretKey key = keyGenerator.generateKey();
            if (key != null) {
                encryptKey = new EncryptKey(AES_KEY_ALIAS, key);
            } else {
                throw new RuntimeException("obtainAESKey: Failed to get secretKey for AES key");
            }
        }

        return encryptKey;
    }

    public byte[] decryptAES(EncryptKey key, EncryptData data) throws
            NoSuchPaddingException,
            NoSuchAlgorithmException,
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {

        if (key == null) {
            throw new IllegalArgumentException("decryptAES: CryptoKey is null");
        }

        if (data == null) {
            throw new IllegalArgumentException("decryptAES: CryptoData is null");
        }

        if (data.getBytes() == null) {
            throw new IllegalArgumentException("decryptAES: CryptoData.bytes is null");
        }

        if (data.getBytes().length == 0) {
            throw new IllegalArgumentException("decryptAES: CryptoData.bytes length is 0");
        }

        // The IV must be the one that encryptAES stored. For AES in CTR mode it is 16 bytes, and a
        // different IV decrypts to wrong bytes without raising an error.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(data.getIv());
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key.getKey(), ivParameterSpec);
        byte[] decryptedBytes = cipher.doFinal(data.getBytes());
        return decryptedBytes;
    }

    public EncryptKey obtainRSAKey() throws KeyStoreException,
            CertificateException,
            NoSuchAlgorithmException,
            IOException,
            UnrecoverableEntryException,
            NoSuchProviderException,
            InvalidAlgorithmParameterException {
        KeyStore keyStore = getAndroidKeyStore();

        // A null entry means no pair exists yet. If an entry of another type sits under this
        // alias, the cast below throws ClassCastException.
        KeyStore.Entry rsaKeystoreKey = keyStore.getEntry(RSA_KEY_ALIAS, null);

        final EncryptKey encryptKey;

        if (rsaKeystoreKey != null) {
            KeyStore.PrivateKeyEntry privateKeyEntry = ((KeyStore.PrivateKeyEntry) rsaKeystoreKey);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            // The keystore keeps the private key in the entry, while the public key is taken from
            // the certificate stored under the same alias.
            PublicKey publicKey = keyStore.getCertificate(RSA_KEY_ALIAS).getPublicKey();
            KeyPair keyPair = new KeyPair(publicKey, privateKey);
            encryptKey = new EncryptKey(RSA_KEY_ALIAS, keyPair);
            // Only a pair loaded from the keystore is flagged this way; a freshly generated pair
            // keeps the default flag.
            encryptKey.setFromKeyStore(true);
        } else {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", AndroidImpl.ANDROID_KEY_STORE);
            SecureRandom rng = new SecureRandom();

            // ECB and PKCS1Padding are set to match RSA_TRANSFORMATION so the keystore accepts
            // this pair for that cipher.
            KeyGenParameterSpec parameterSpec = new KeyGenParameterSpec
                .Builder(RSA_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(RSA_KEY_SIZE)
                .setBlockModes("ECB")
                .setEncryptionPaddings("PKCS1Padding")
                .build();

            kpg.initialize(parameterSpec, rng);

            KeyPair keyPair = kpg.generateKeyPair();
            if (keyPair != null) {
                encryptKey = new EncryptKey(RSA_KEY_ALIAS, keyPair);
            } else {
                throw new RuntimeException(
                        "obtainRSAKey: Failed to get key pair for RSA key = " + RSA_KEY_ALIAS);
            }

        }
        return encryptKey;
    }

    public EncryptData encryptRSA(EncryptKey key, byte[] data) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {

        PublicKey publicKey = key.getKeyPair().getPublic();
        Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION);
        rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);

        EncryptData encryptData = new EncryptData();
        // With a 4096-bit key, PKCS#1 v1.5 padding yields 512 bytes of ciphertext and takes at
        // most 512 - 11 = 501 bytes of input. Larger data makes doFinal throw
        // IllegalBlockSizeException.
        byte[] encryptedBytes = rsaCipher.doFinal(data);
        encryptData.setBytes(encryptedBytes);
        // The IV is stored only to fill the same EncryptData shape as the AES path; decryptRSA
        // does not read it.
        encryptData.setIv(rsaCipher.getIV());
        return encryptData;
    }

    public byte[] decryptRSA(EncryptKey key, EncryptData data) throws
            NoSuchAlgorithmException,
            NoSuchPaddingException,
            InvalidKeyException,
            BadPaddingException,
            IllegalBlockSizeException {
        PrivateKey privateKey = key.getKeyPair().getPrivate();
        Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION);
        rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Decryption uses only the private key and the stored bytes; the padding is checked and
        // removed, and a mismatch raises BadPaddingException.
        return rsaCipher.doFinal(data.getBytes());
    }
}
