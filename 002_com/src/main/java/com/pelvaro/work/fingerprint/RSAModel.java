/*
 * Manages one RSA key pair in the Android keystore under a fixed alias and builds decrypt ciphers
 * from its private key. createRsaKey runs CreateKey, which deletes any existing entry and
 * generates a new pair that requires user authentication. getCipherForDecryption loads the
 * keystore and initialises an RSA/ECB/PKCS1 cipher with that private key for the fingerprint
 * prompt. The provider helpers wrap each lookup failure in a RuntimeException.
 */
package com.pelvaro.work.fingerprint;

import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.pelvaro.work.log.Logger;
import com.tellelin.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;

public class RSAModel {

    private static final String KEY_NAME = "touchRsaKey";
    private static final String PROVIDER_NAME = "AndroidKeyStore";
    private static final String cipherTransformation = KeyProperties.KEY_ALGORITHM_RSA + "/"
            + KeyProperties.BLOCK_MODE_ECB + "/"
            + KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;

    /**
     * Logs under the fragment's simple class name, so both classes share one tag.
     */
    private static final Logger logger = Logger.getLogger(FingerprintAuthFragment.class.getSimpleName());

    //method to get the cipher instance for the transformation
    private static Cipher providesCipher() {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(cipherTransformation);

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to get an instance of cipher", e);
        }
        return cipher;
    }

    private static KeyStore providesKeystore() {

        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(PROVIDER_NAME);

        } catch (KeyStoreException e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }

        return keyStore;
    }


    private static KeyPairGenerator providesKeyPairGenerator() {
        KeyPairGenerator keyPairGenerator = null;
        try {
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, PROVIDER_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Failed to get an instance of KeyPairGenerator", e);
        }

        return keyPairGenerator;
    }

    /**
     * Creates a asymmetric key pair for the usage of this touch.
     *
     * @return true if the key was created.
     */

    public boolean createRsaKey() throws Exception {

        boolean result = false;

        Callable<Boolean> createKey = new CreateKey();

        try {
            // Runs CreateKey on the current thread and wraps any failure again. It returns false
            // without throwing when the device is below M, or when CreateKey swallows a
            // KeyStoreException or InvalidAlgorithmParameterException.
            result = createKey.call();

        } catch (Exception e) {

            logger.e("Exception occurred creating RSA Key: ", e);
            throw new RuntimeException("Failed to create RSA keys :: ", e);
        }
        return result;
    }


    public Cipher getCipherForDecryption() throws Exception {
        KeyStore keyStore = providesKeystore();
        // The Android keystore must be loaded before it is read, and load takes no stream or
        // password here.
        keyStore.load(null);
        // If no entry exists under the alias, getEntry gives null and the getPrivateKey call below
        // throws. The fragment's onResume catches that.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) (keyStore.getEntry(KEY_NAME, null));
        Cipher cipher = providesCipher();

        // Any exception from init reaches the caller unwrapped, since this method declares
        // Exception and catches nothing.
        cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        logger.d("init cipher for decryption done");
        return cipher;
    }

    private class CreateKey implements Callable<Boolean> {
        @Override
        public Boolean call() throws Exception {

            if (!Util.ATLEAST_MARSHMALLOW) {
                logger.w("should not be called for pre M devices");
                return false;
            }

            logger.d("creating RSA keys");

            KeyStore keyStore = providesKeystore();
            keyStore.load(null);
            // Any existing pair is removed first, so each call yields a fresh key and the previous
            // one is gone.
            keyStore.deleteEntry(KEY_NAME);

            KeyPairGenerator keyPairGenerator = providesKeyPairGenerator();

            // Looper.prepare below runs only if this thread has no Looper yet, and only a Looper
            // prepared by this call is quit and looped.
            final Boolean[] result = {false};

            // Prepares a Looper on this thread for the key generation; it is quit in the finally block
            final boolean preparedLooper = Looper.myLooper() == null;
            if (preparedLooper) {
                Looper.prepare();
            }
            try {


                // The entry was just deleted, so this check normally passes. If the alias is still
                // present, result stays false.
                if (!keyStore.containsAlias(KEY_NAME)) {

                    // The pair may encrypt and decrypt with PKCS1 padding and requires user
                    // authentication before use.
                    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_NAME,
                            KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                            .setUserAuthenticationRequired(true)
                            .build();


                    keyPairGenerator.initialize(spec);
                    keyPairGenerator.generateKeyPair();

                    logger.d(" keypair generated");
                    result[0] = true;

                }
            } catch (KeyStoreException | InvalidAlgorithmParameterException exception) {
                // These two exceptions are only printed, so call returns false. Any other
                // exception is rethrown wrapped.
                exception.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
                throw new RuntimeException("Failed to create RSA keys", e);

            } finally {
                //quit looper thread
                Looper looper = Looper.myLooper();
                if (preparedLooper && looper != null) {
                    looper.quitSafely();
                }
            }

            // quitSafely has already run in the finally block, so loop only handles messages that
            // were due before the quit and then returns.
            if (preparedLooper) {
                Looper.loop();
            }

            return result[0];
        }
    }

}
