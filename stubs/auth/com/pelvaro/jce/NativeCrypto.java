/*
 * Stand-in for the JNI bridge to the absent native crypto library of the TLS SDK ("fullsslsdk").
 * The same operations are done in Java: RSA and PKCS#12 password-based ciphers through the
 * served BouncyCastle provider, key pairs and random bytes through the platform's providers.
 * The app's own provider (jce.platform.android) is skipped when a platform provider is looked
 * up, since it hands its work to this class.
 */
package com.pelvaro.jce;

import com.pelvaro.jce.platform.android.CitrixProviderAndroid;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.pkcs.PKCS12PBEParams;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public final class NativeCrypto {
    private static final Provider BC = new BouncyCastleProvider();
    private static SecureRandom random;

    private NativeCrypto() {
    }

    public static byte[] RSAPrivateEncrypt(byte[] data, byte[] pkcs8Key, int padded) {
        return rsa(Cipher.ENCRYPT_MODE, data, privateKey(pkcs8Key), padded);
    }

    public static byte[] RSAPrivateDecrypt(byte[] data, byte[] pkcs8Key, int padded) {
        return rsa(Cipher.DECRYPT_MODE, data, privateKey(pkcs8Key), padded);
    }

    public static byte[] RSAPublicEncrypt(byte[] data, byte[] x509Key, int padded) {
        return rsa(Cipher.ENCRYPT_MODE, data, publicKey(x509Key), padded);
    }

    public static byte[] RSAPublicDecrypt(byte[] data, byte[] x509Key, int padded) {
        return rsa(Cipher.DECRYPT_MODE, data, publicKey(x509Key), padded);
    }

    /** The modulus length in bytes of an encoded private (PKCS#8) or public (X.509) key; 0 if unreadable. */
    public static int RSASize(byte[] encodedKey, boolean isPrivate) {
        Key key = isPrivate ? privateKey(encodedKey) : publicKey(encodedKey);
        if (!(key instanceof RSAKey))
            return 0;
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    /**
     * Encrypts or decrypts with a PKCS#12 password-based cipher.
     * @param algIdDer the DER AlgorithmIdentifier: the cipher's OID with its salt and iteration count
     */
    public static byte[] cipherWrapUnwrap(byte[] algIdDer, byte[] data, byte[] password, boolean encrypting) {
        try {
            AlgorithmIdentifier alg = AlgorithmIdentifier.getInstance(ASN1Object.fromByteArray(algIdDer));
            PKCS12PBEParams params = PKCS12PBEParams.getInstance(alg.getParameters());
            String oid = alg.getObjectId().getId();
            char[] pw = new String(password).toCharArray();
            SecretKeyFactory factory = SecretKeyFactory.getInstance(oid, BC);
            Cipher cipher = Cipher.getInstance(oid, BC);
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    factory.generateSecret(new PBEKeySpec(pw)),
                    new PBEParameterSpec(params.getIV(), params.getIterations().intValue()));
            return cipher.doFinal(data);
        } catch (Exception e) {
            Debug.logW("PBE %s failed: %s", encrypting ? "wrap" : "unwrap", e);
            return null;
        }
    }

    /** A new RSA key pair: { SubjectPublicKeyInfo DER, PKCS#1 RSAPrivateKey DER }, or null. */
    public static byte[][] genRSAKeyPair(int modulusBits) {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BC);
            generator.initialize(modulusBits, secureRandom());
            KeyPair pair = generator.generateKeyPair();
            RSAPrivateCrtKey k = (RSAPrivateCrtKey) pair.getPrivate();
            RSAPrivateKeyStructure pkcs1 = new RSAPrivateKeyStructure(k.getModulus(), k.getPublicExponent(),
                    k.getPrivateExponent(), k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(),
                    k.getPrimeExponentQ(), k.getCrtCoefficient());
            return new byte[][] { pair.getPublic().getEncoded(), pkcs1.getEncoded() };
        } catch (Exception e) {
            Debug.logW("RSA key generation failed: %s", e);
            return null;
        }
    }

    public static synchronized void randSeed(byte[] seed) {
        secureRandom().setSeed(seed);
    }

    /** Fills the array with random bytes; 1 on success, 0 on failure. */
    public static synchronized int randBytes(byte[] bytes) {
        SecureRandom r = secureRandom();
        if (r == null)
            return 0;
        r.nextBytes(bytes);
        return 1;
    }

    private static synchronized SecureRandom secureRandom() {
        if (random == null) {
            for (Provider p : Security.getProviders()) {
                if (CitrixProviderAndroid.NAME.equals(p.getName()))
                    continue;
                for (Provider.Service s : p.getServices()) {
                    if ("SecureRandom".equals(s.getType())) {
                        try {
                            random = SecureRandom.getInstance(s.getAlgorithm(), p);
                            return random;
                        } catch (Exception e) {
                            // try the next one
                        }
                    }
                }
            }
        }
        return random;
    }

    private static byte[] rsa(int mode, byte[] data, Key key, int padded) {
        if (key == null)
            return null;
        try {
            Cipher cipher = Cipher.getInstance(padded != 0 ? "RSA/ECB/PKCS1Padding" : "RSA/ECB/NoPadding", BC);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Debug.logW("RSA operation failed: %s", e);
            return null;
        }
    }

    private static Key privateKey(byte[] pkcs8) {
        try {
            return KeyFactory.getInstance("RSA", BC).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
        } catch (Exception e) {
            return null;
        }
    }

    private static Key publicKey(byte[] x509) {
        try {
            return KeyFactory.getInstance("RSA", BC).generatePublic(new X509EncodedKeySpec(x509));
        } catch (Exception e) {
            return null;
        }
    }
}
