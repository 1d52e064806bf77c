package com.pelvaro.mdx.crypto.helper;

import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.security.auth.x500.X500Principal;

/**
 * Key material of the local TLS end of the tunnel: the in-app HTTPS proxy presents a self-signed
 * certificate for 127.0.0.1, made once per process.
 */
public class CryptoHelper {
    private static final String ALIAS = "tunnel";
    private static final long VALIDITY_MS = 365L * 24L * 60L * 60L * 1000L;

    /**
     * Stays null until a call succeeds, so a call that throws leaves it unset and the next call
     * tries again from the start.
     */
    private static KeyManager[] sTunnelKeyManagers;

    public static synchronized KeyManager[] generateTunnelKeyManager() throws Exception {
        if (sTunnelKeyManagers != null) {
            return sTunnelKeyManagers;
        }
        SecureRandom random = new SecureRandom();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        KeyPair pair = generator.generateKeyPair();

        X500Principal name = new X500Principal("CN=127.0.0.1");
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
        // The serial is the current time in milliseconds plus a random value below 65536, so two
        // certificates made in the same millisecond are still likely to differ.
        certGenerator.setSerialNumber(BigInteger.valueOf(now).abs().add(BigInteger.valueOf(random.nextInt(1 << 16))));
        certGenerator.setIssuerDN(name);
        certGenerator.setSubjectDN(name);
        // The validity starts an hour before now, so a peer whose clock runs up to an hour behind
        // still sees the certificate as valid.
        certGenerator.setNotBefore(new Date(now - 60L * 60L * 1000L));
        certGenerator.setNotAfter(new Date(now + VALIDITY_MS));
        certGenerator.setPublicKey(pair.getPublic());
        certGenerator.setSignatureAlgorithm("SHA256WithRSAEncryption");
        X509Certificate certificate = certGenerator.generate(pair.getPrivate(), random);

        // The alias also serves as the key entry's password, and the factory must get that same
        // password to unlock the private key.
        char[] password = ALIAS.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        keyStore.setKeyEntry(ALIAS, pair.getPrivate(), password, new Certificate[] { certificate });
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, password);
        sTunnelKeyManagers = factory.getKeyManagers();
        return sTunnelKeyManagers;
    }
}
