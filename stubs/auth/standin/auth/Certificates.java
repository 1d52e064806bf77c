/*
 * Keys and certificates for the server stand-ins and their tests: RSA key pairs, certificates signed
 * with a given key (BouncyCastle's generator), and the PKCS#12 stores that hand a key and its chain
 * to TLS or to a client.
 */
package standin.auth;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

public final class Certificates {
    private Certificates() {}

    private static KeyPair sharedCaKeys;
    private static X509Certificate sharedCa;

    /**
     * One CA for the whole test process, for servers reached through TLS whose trust the app builds
     * once per process (the secure-browse proxy's onward socket factory): every test that reaches it
     * trusts this CA and has its servers' certificates signed by it.
     */
    public static synchronized X509Certificate sharedCa() throws GeneralSecurityException {
        if (sharedCa == null) {
            sharedCaKeys = keys();
            sharedCa = generate(new X500Principal("CN=Stand-in shared CA"), sharedCaKeys.getPublic(),
                    new X500Principal("CN=Stand-in shared CA"), sharedCaKeys.getPrivate(), 7, true);
        }
        return sharedCa;
    }

    /** The shared CA's signing key. */
    public static synchronized PrivateKey sharedCaKey() throws GeneralSecurityException {
        sharedCa();
        return sharedCaKeys.getPrivate();
    }

    /** A new RSA key pair of 2048 bits. */
    public static KeyPair keys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * A certificate of subject's key in issuer's name, signed with issuerKey, valid from a minute ago for
     * the given days, without basic constraints; each alternative name is a host name or an IPv4 address.
     */
    public static X509Certificate certificate(X500Principal subject, PublicKey key, X500Principal issuer,
            PrivateKey issuerKey, int days, String... altNames) throws GeneralSecurityException {
        return generate(subject, key, issuer, issuerKey, days, null, altNames);
    }

    /** A CA's own certificate: self-signed, a CA by its basic constraints, valid for a day. */
    public static X509Certificate ca(String name, KeyPair keys) throws GeneralSecurityException {
        X500Principal principal = new X500Principal(name);
        return generate(principal, keys.getPublic(), principal, keys.getPrivate(), 1, true);
    }

    /** A certificate for 127.0.0.1 (its alternative name) that ca signed with caKey: not a CA, valid for a day. */
    public static X509Certificate issued(String subject, PublicKey key, X509Certificate ca, PrivateKey caKey)
            throws GeneralSecurityException {
        return generate(new X500Principal(subject), key, ca.getSubjectX500Principal(), caKey, 1, false, "127.0.0.1");
    }

    private static X509Certificate generate(X500Principal subject, PublicKey key, X500Principal issuer,
            PrivateKey issuerKey, int days, Boolean isCa, String... altNames) throws GeneralSecurityException {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(issuer);
        generator.setSubjectDN(subject);
        long now = System.currentTimeMillis();
        generator.setNotBefore(new Date(now - 60000L));
        generator.setNotAfter(new Date(now + days * 86400000L));
        generator.setPublicKey(key);
        generator.setSignatureAlgorithm("SHA256withRSA");
        if (isCa != null) {
            generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCa));
        }
        if (altNames.length > 0) {
            GeneralName[] names = new GeneralName[altNames.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = new GeneralName(altNames[i].matches("[0-9.]+") ? GeneralName.iPAddress : GeneralName.dNSName,
                        altNames[i]);
            }
            generator.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(names)));
        }
        return generator.generate(issuerKey);
    }

    /** A PKCS#12 store holding key and its chain under alias, the key locked with password. */
    public static KeyStore keyStore(String alias, PrivateKey key, char[] password, X509Certificate... chain)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry(alias, key, password, chain);
        return store;
    }

    /** The same store's bytes, locked with password. */
    public static byte[] pkcs12(String alias, PrivateKey key, char[] password, X509Certificate... chain)
            throws GeneralSecurityException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        keyStore(alias, key, password, chain).store(bytes, password);
        return bytes.toByteArray();
    }

    /** The key manager that shows key and its chain (to a TLS peer that asks). */
    public static X509KeyManager keyManager(PrivateKey key, X509Certificate... chain)
            throws GeneralSecurityException, IOException {
        char[] password = "standin".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore("key", key, password, chain), password);
        return (X509KeyManager) kmf.getKeyManagers()[0];
    }
}
