package com.pelvaro.jce;

import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.pkcs.RSAPrivateKeyStructure;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;

/**
 * RSA key pair generator.
 */
public class OpenSSLRSAKeyPairGen extends KeyPairGeneratorSpi {
    private static int instanceCounter;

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
        byte[][] keys = NativeCrypto.genRSAKeyPair(modulusBits);
        if (keys == null) {
            Debug.logW(myInstance, "Generation of key pair failed");
            throw new RuntimeException("Generation of key pair failed");
        }
        JCERSAPublicKey jcePub = new JCERSAPublicKey(new SubjectPublicKeyInfo(ASN1Sequence.getInstance(keys[0])));
        JCERSAPrivateCrtKey jcePriv = new JCERSAPrivateCrtKey(new RSAPrivateKeyStructure(ASN1Sequence.getInstance(keys[1])));
        return new KeyPair(jcePub, jcePriv);
    }
}
