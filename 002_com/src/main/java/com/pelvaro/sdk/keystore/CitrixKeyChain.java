package com.pelvaro.sdk.keystore;

import android.content.Context;
import android.security.KeyChain;

import com.pelvaro.sdk.ssl.androidnative.Debug;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Interface to existing client certificates and private keys in the Android
 * keystore
 */
public class CitrixKeyChain {
    /**
     * Process-wide state shared by every caller. Both this context and the alias must be set
     * before getIdentity() can return anything.
     */
    private static Context context;
    private static String identityAlias;

    // Algorithm and provider used to sign with a non-exportable private key
    // (the "Purebred" provider).
    private static final String PUREBRED_RSA_ALGORITHM = "NONEwithRSA";
    private static final String PUREBRED_RSA_PROVIDER = "AndroidKeyStoreBCWorkaround";

    /**
     * Set the Android Application context (needed for
     * {@link KeyChain#getCertificateChain(Context, String) getCertificateChain(Context, String)})
     *
     * @param appContext The Android Application context
     */
    public static void setContext(Context appContext) {
        CitrixKeyChain.context = appContext;
    }

    /**
     * Gets the Android Application context
     *
     * @return null if not set, the Android Application context if set.
     */
    public static Context getContext() {
        return CitrixKeyChain.context;
    }

    /**
     * Gets the currently selected identity alias
     *
     * @return The currently selected identity alias, or null if none.
     */
    public static String getIdentityAlias() {
        return CitrixKeyChain.identityAlias;
    }

    /**
     * Sets the currently selected identity alias. This alias will be used by
     * the {@link #getIdentity() getIdentity} static method.
     *
     * @param identityAlias The newly selected identity alias.
     */
    public static void setIdentityAlias(String identityAlias) {
        CitrixKeyChain.identityAlias = identityAlias;
    }

    /**
     * Fetches the currently selected identity (that is, the identity matching the currently selected identity alias)
     *
     * @return The current identity, or null.
     */

    public static CitrixKeyChainIdentity getIdentity() {
        // Each missing piece (context, alias, chain, key or encodable certificate) is logged and
        // yields null; nothing is thrown to the caller.
        Debug.logd("CitrixKeyChain.getIdentity -- (selected alias=[%s])",
                identityAlias);

        if (context == null) {
            Debug.loge("No Android Application context provided");
            return null;
        }

        if (identityAlias == null) {
            Debug.loge("No identity alias provided");
            return null;
        }

        try {

            // KeyChain lookups block and must run off the main thread. Any exception they raise is
            // caught below and ends in null.
            X509Certificate[] certChain = KeyChain.getCertificateChain(context,
                    identityAlias);

            if (certChain == null || certChain.length == 0) {
                Debug.loge("Identity without certificate");
                return null;
            }

            Debug.logd("Got identity chain (%d certs)", certChain.length);
            for (int i = 0; i < certChain.length; i++) {
                Debug.logd("cert[%d] %s  issued by %s", i, certChain[i]
                                .getSubjectDN().getName(),
                        certChain[i].getIssuerX500Principal().getName());
            }

            PrivateKey privateKey = KeyChain.getPrivateKey(context,
                    identityAlias);
            if (privateKey == null) {
                Debug.loge("Identity without private key");
                return null;
            }

            Debug.logd("Got private key");

            try {
                // Only the leaf certificate (index 0) is kept, DER-encoded. The rest of the chain
                // is only logged.
                return new CitrixKeyChainIdentity(certChain[0].getEncoded(),
                        privateKey);
            } catch (CertificateEncodingException e) {
                Debug.loge("Identity with invalid certificate");
                Debug.log(e);
            }

        } catch (Exception e) {
            // Any other failure from the KeyChain calls falls through to the null return below.
            Debug.log(e);
        }

        Debug.logd("returned null");
        return null;
    }

    /**
     * Signs the given data with the given private key through the provider (as the private key does not allow to be read
     * the regular way)
     *
     * @param data       Input data chunk for signing
     * @param privateKey The private key (from keyStore)
     * @return On success, the result of the signing operation. On
     * failure, a 0 length byte array; null if no private key is given.
     */
    public static byte[] sign(byte[] data, PrivateKey privateKey) {
        // data.length is read before the key check, so null data throws NullPointerException even
        // when the key is also null.
        Debug.logd("CitrixKeyChain.sign (signing %d bytes)", data.length);

        if (privateKey == null) {
            Debug.loge("No private key provided");
            return null;
        }
        Debug.logw("CitrixKeyChain.sign: Using %s from provider \"%s\"",
                PUREBRED_RSA_ALGORITHM, PUREBRED_RSA_PROVIDER);

        try {

            Debug.logd("Signing using algo '%s' and key '%s'", PUREBRED_RSA_ALGORITHM,
                    privateKey);

            // NONEwithRSA applies no digest. The input is padded and signed as given, so the
            // caller passes data that is already hashed, and it must fit within the key's modulus.
            Signature sig = Signature.getInstance(PUREBRED_RSA_ALGORITHM,
                    PUREBRED_RSA_PROVIDER);

            sig.initSign(privateKey);
            sig.update(data);

            byte[] signed = sig.sign();
            Debug.logd("Returning %d bytes", signed.length);
            return signed;

        } catch (InvalidKeyException e) {
            Debug.log(e);
        } catch (NoSuchProviderException e) {
            // A missing provider means a non-exportable key cannot be used here. This case ends in
            // the empty result like the other failures.
            Debug.logd("Could not locate Purebred provider (%s) to sign with non-exportable private key", PUREBRED_RSA_PROVIDER);
            Debug.log(e);
        } catch (NoSuchAlgorithmException e) {
            Debug.log(e);
        } catch (SignatureException e) {
            Debug.log(e);
        }

        // Null means no key was given; an empty array means signing failed. Callers must check for
        // both.
        return new byte[0]; // Return 0 length byte array
    }

}
