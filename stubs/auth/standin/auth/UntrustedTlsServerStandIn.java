/*
 * Stands in for a server (a gateway or store, for example) whose HTTPS certificate no authority the
 * device trusts has signed: it makes its own key pair and a self-signed certificate for localhost and
 * 127.0.0.1 when it starts, serves HTTPS on 127.0.0.1 over the Conscrypt provider when one is
 * installed (a JDK TLS server did not finish its handshake in this host) and answers every GET with
 * the path it was asked for.
 */
package standin.auth;

import com.sun.net.httpserver.HttpExchange;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

public class UntrustedTlsServerStandIn extends LoopbackHttpStandIn {

    /** The server's own certificate, as it presents it. */
    public final X509Certificate certificate;

    public UntrustedTlsServerStandIn(int port) throws IOException, GeneralSecurityException {
        this(port, selfSigned());
    }

    private UntrustedTlsServerStandIn(int port, Object[] keyAndCert) throws IOException, GeneralSecurityException {
        super(port, context((KeyPair) keyAndCert[0], (X509Certificate) keyAndCert[1]));
        certificate = (X509Certificate) keyAndCert[1];
    }

    @Override
    protected void handle(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/plain", "served " + ex.getRequestURI().getPath());
    }

    /** A key pair and a self-signed certificate for localhost and 127.0.0.1, made now. */
    public static Object[] selfSigned() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Principal name = new X500Principal("CN=localhost, O=Stand-in Server, OU=Testing");
        X509V3CertificateGenerator cert = new X509V3CertificateGenerator();
        cert.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
        cert.setIssuerDN(name);
        cert.setSubjectDN(name);
        cert.setNotBefore(new Date(System.currentTimeMillis() - 86_400_000L));
        cert.setNotAfter(new Date(System.currentTimeMillis() + 365 * 86_400_000L));
        cert.setPublicKey(pair.getPublic());
        cert.setSignatureAlgorithm("SHA256WithRSAEncryption");
        cert.addExtension(X509Extensions.SubjectAlternativeName, false, new GeneralNames(new DERSequence(new ASN1Encodable[] {
                new GeneralName(GeneralName.dNSName, "localhost"),
                new GeneralName(GeneralName.iPAddress, "127.0.0.1")})));
        return new Object[] {pair, cert.generate(pair.getPrivate())};
    }

    /** A server TLS context with that key and certificate. */
    public static SSLContext context(KeyPair pair, X509Certificate cert) throws IOException, GeneralSecurityException {
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(null, null);
        keys.setKeyEntry("server", pair.getPrivate(), password, new X509Certificate[] {cert});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }
}
