/*
 * Registers, under the provider name in NAME, which class serves each algorithm: RSA ciphers and
 * key-pair generation, a random source, the IV parameters of three block ciphers and four
 * password-based ciphers. The JCE looks up entries of the form "Type.Algorithm" and follows
 * "Alg.Alias" entries to the main name. Each password-based cipher can therefore be asked for by
 * its name, by its OID, or by "OID." plus its OID.
 */
package com.pelvaro.jce.platform.android;

import com.pelvaro.jce.OpenSSLPbeCipher;

import java.security.Provider;

/**
 * The app's own JCE provider: RSA ciphers and key pairs, password-based key wrapping (PKCS#12
 * PBE), the IV parameters of its block ciphers and its random source. SecurityUtil installs it
 * first, ahead of the platform's providers.
 */
public class CitrixProviderAndroid extends Provider {
    private static final long serialVersionUID = 1L;

    public static final String NAME = "CtxAndroid";

    public CitrixProviderAndroid() {
        super(NAME, 1.0, "RSA, PKCS#12 PBE and random source over the TLS SDK's crypto library");
        // Implementations are named as strings, with '$' marking a nested class, so the JCE loads
        // each class by name only when that algorithm is requested.
        String jce = "com.pelvaro.jce.";
        put("Cipher.RSA", jce + "CipherRSA$RSA_PKCS1Padding");
        put("Cipher.RSA/ECB/PKCS1Padding", jce + "CipherRSA$RSA_PKCS1Padding");
        put("Cipher.RSA/ECB/NoPadding", jce + "CipherRSA$RSA_NoPadding");
        put("Cipher.RSA/NONE/NoPadding", jce + "CipherRSA$RSA_NoPadding");
        put("KeyPairGenerator.RSA", jce + "OpenSSLRSAKeyPairGen");
        put("SecureRandom.OpenSSLRandom", jce + "OpenSSLRandom");
        put("AlgorithmParameters.AES", jce + "CommonAlgParams$AESAlgAparams");
        put("AlgorithmParameters.DESede", jce + "CommonAlgParams$DESAlgAparams");
        put("AlgorithmParameters.RC2", jce + "CommonAlgParams$RC2AlgAparams");
        pbe(OpenSSLPbeCipher.DoPBE_SHA1_RC2_128.myOID.getId(), "PBEWITHSHAAND128BITRC2-CBC", OpenSSLPbeCipher.DoPBE_SHA1_RC2_128.class);
        pbe(OpenSSLPbeCipher.DoPBE_SHA1_RC2_40.myOID.getId(), "PBEWITHSHAAND40BITRC2-CBC", OpenSSLPbeCipher.DoPBE_SHA1_RC2_40.class);
        pbe(OpenSSLPbeCipher.DoPBE_SHA1_3DES.myOID.getId(), "PBEWITHSHAAND3-KEYTRIPLEDES-CBC", OpenSSLPbeCipher.DoPBE_SHA1_3DES.class);
        pbe(OpenSSLPbeCipher.DoPBE_SHA256_AES256.myOID.getId(), "PBEWITHSHA256AND256BITAES-CBC-BC", OpenSSLPbeCipher.DoPBE_SHA256_AES256.class);
    }

    /**
     * Adds one cipher entry and two aliases. The OID is read from the cipher class's myOID, so the
     * aliases follow whatever OID that class holds.
     */
    private void pbe(String oid, String name, Class<?> cipher) {
        put("Cipher." + name, cipher.getName());
        put("Alg.Alias.Cipher." + oid, name);
        put("Alg.Alias.Cipher.OID." + oid, name);
    }
}
