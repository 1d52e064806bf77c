/*
 * Stands in for a server (a gateway or store, for example) whose HTTPS certificate no authority the
 * device trusts has signed: it makes its own key pair and a self-signed certificate for localhost and
 * 127.0.0.1 when it starts, serves HTTPS on 127.0.0.1 over the Conscrypt provider when one is
 * installed (a JDK TLS server did not finish its handshake in this host) and answers every GET with
 * the path it was asked for.
 */
package standin.auth;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Security;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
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
        KeyPair pair = Certificates.keys();
        X500Principal name = new X500Principal("CN=localhost, O=Stand-in Server, OU=Testing");
        return new Object[] {pair, Certificates.certificate(name, pair.getPublic(), name, pair.getPrivate(), 365,
                "localhost", "127.0.0.1")};
    }

    /** A server TLS context with that key and certificate. */
    public static SSLContext context(KeyPair pair, X509Certificate cert) throws IOException, GeneralSecurityException {
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(new KeyManager[] {Certificates.keyManager(pair.getPrivate(), cert)}, null, null);
        return tls;
    }
}
