/*
 * Generates RSA key pairs in native code and returns them as JCA key objects. The modulus size is
 * 2048 unless initialize sets another. The native call returns two DER encodings: an X.509 public
 * key and a PKCS#1 RSAPrivateKey sequence. The "RSA" KeyFactory then turns these into a PublicKey
 * and a CRT PrivateKey.
 */
package com.pelvaro.jce;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;

/**
 * RSA key pair generator.
 */
public class OpenSSLRSAKeyPairGen extends KeyPairGeneratorSpi {
    private static int instanceCounter;

    /**
     * Used as is if initialize is never called. initialize stores the requested size without
     * checking it and ignores the SecureRandom.
     */
    private int modulusBits = 2048;
    private int myInstance;

    public OpenSSLRSAKeyPairGen() {
        synchronized(OpenSSLRSAKeyPairGen.class) {
            myInstance = ++instanceCounter;
        }
        if (Debug.isON) Debug.youCalled(myInstance, "MyKPG.Constructor()");
    }

    /**
     * Initializes the key pair generator with a specified key size.
     */
    @Override
    public void initialize(int keysize, SecureRandom random) {
        modulusBits = keysize;
        if (Debug.isON) Debug.youCalled(myInstance, "MyKPG.initialize() keysize=" + keysize);
    }

    @Override
    public KeyPair generateKeyPair()
    {
        if (Debug.isON) Debug.youCalled(myInstance, "MyKPG.generateKeyPair()");
        // A null result means the native generation failed. It is reported as a RuntimeException
        // because generateKeyPair declares no checked exception. On success, keys[0] is the public
        // encoding and keys[1] the private one.
        byte[][] keys = NativeCrypto.genRSAKeyPair(modulusBits);
        if (keys == null) {
            Debug.logW(myInstance, "Generation of key pair failed");
            throw new RuntimeException("Generation of key pair failed");
        }
        // The served BouncyCastle keeps its key classes' constructors to itself: a key factory
        // makes the keys from the same structures.
        try {
            KeyFactory rsa = KeyFactory.getInstance("RSA");
            PublicKey jcePub = rsa.generatePublic(new X509EncodedKeySpec(keys[0]));
            // Splits the PKCS#1 structure into the eight CRT values, in the order the
            // RSAPrivateCrtKeySpec constructor expects: modulus, public and private exponents,
            // both primes, both prime exponents, coefficient.
            RSAPrivateKeyStructure k = new RSAPrivateKeyStructure(ASN1Sequence.getInstance(keys[1]));
            PrivateKey jcePriv = rsa.generatePrivate(new RSAPrivateCrtKeySpec(k.getModulus(), k.getPublicExponent(),
                    k.getPrivateExponent(), k.getPrime1(), k.getPrime2(), k.getExponent1(), k.getExponent2(), k.getCoefficient()));
            return new KeyPair(jcePub, jcePriv);
        } catch (GeneralSecurityException e) {
            // Key factory failures are also wrapped unchecked, so every failure reaches callers as
            // a RuntimeException.
            throw new RuntimeException("Generation of key pair failed", e);
        }
    }
}
