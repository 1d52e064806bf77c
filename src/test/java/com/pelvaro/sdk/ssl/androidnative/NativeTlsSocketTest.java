package com.pelvaro.sdk.ssl.androidnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.pelvaro.work.deliveryservices.utilities.HttpRequestParameters;
import com.pelvaro.work.http.HttpFactory;
import com.pelvaro.work.securityutils.SecurityUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import standin.auth.Certificates;

/**
 * A8: the SDK's socket factory carries TLS over its native library's stand-in to a server on
 * 127.0.0.1 whose CA is given at set-up, both ways, over more than one record and to the close
 * alerts of both sides; a server signed by another CA, a certificate for another name and a chain
 * the app's trust manager rejects are refused; a server that asks for a client certificate gets the
 * one the app's key manager chooses; the app's HTTP client fetches a page over it.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeTlsSocketTest {
    private ServerSocket server;
    private volatile String clientSubject;
    private boolean needClientAuth;

    @After
    public void tearDown() throws IOException {
        if (server != null) server.close();
        CitrixSSLSocketFactory.getSocketFactory().clearKeyManagers();
        CitrixSSLSocketFactory.setupSSLSDK(0);
    }

    @Test
    public void carriesBytesBothWaysToAServerTheGivenCaSigned() throws Exception {
        KeyPair caKeys = Certificates.keys();
        X509Certificate ca = Certificates.ca("CN=Test CA", caKeys);
        startServer(ca, caKeys);
        setUpWith(ca);
        byte[] sent = new byte[40000];
        for (int i = 0; i < sent.length; i++) sent[i] = (byte) (i * 7);

        Socket socket = CitrixSSLSocketFactory.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
        socket.setSoTimeout(20000);
        socket.getOutputStream().write(sent);
        byte[] received = new byte[sent.length];
        new DataInputStream(socket.getInputStream()).readFully(received);

        assertArrayEquals(sent, received);
        X509Certificate peer = (X509Certificate) ((SSLSocket) socket).getSession().getPeerCertificates()[0];
        assertEquals("CN=127.0.0.1", peer.getSubjectX500Principal().getName());
        // the close alert ends the server's reading; its own close ends the client's
        socket.getOutputStream().close();
        assertEquals(-1, socket.getInputStream().read());
        socket.close();
    }

    @Test
    public void refusesAServerTheGivenCasDoNotTrust() throws Exception {
        KeyPair otherKeys = Certificates.keys();
        startServer(Certificates.ca("CN=Other CA", otherKeys), otherKeys);
        KeyPair caKeys = Certificates.keys();
        setUpWith(Certificates.ca("CN=Test CA", caKeys));

        try {
            CitrixSSLSocketFactory.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
            fail("a server signed by an unknown CA was trusted");
        } catch (SSLPeerUnverifiedException expected) {
        }
    }

    @Test
    public void answersTheSessionOfAHandshakeRefusedOnFirstUseWithoutPeerCertificates() throws Exception {
        KeyPair otherKeys = Certificates.keys();
        startServer(Certificates.ca("CN=Other CA", otherKeys), otherKeys);
        KeyPair caKeys = Certificates.keys();
        setUpWith(Certificates.ca("CN=Test CA", caKeys));
        SSLSocket socket = (SSLSocket) CitrixSSLSocketFactory.getSocketFactory().createSocket();
        socket.connect(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), server.getLocalPort()));

        SSLSession session = socket.getSession();
        assertEquals("SSL_NULL_WITH_NULL_NULL", session.getCipherSuite());
        try {
            session.getPeerCertificates();
            fail("a server signed by an unknown CA was taken as verified");
        } catch (SSLPeerUnverifiedException expected) {
        } finally {
            socket.close();
        }
    }

    @Test
    public void refusesAnotherPeerNameAndWhatTheAppsTrustManagerRejects() throws Exception {
        KeyPair caKeys = Certificates.keys();
        X509Certificate ca = Certificates.ca("CN=Test CA", caKeys);
        startServer(ca, caKeys);
        setUpWith(ca);
        CitrixSSLSocketFactory factory = CitrixSSLSocketFactory.getSocketFactory();
        try {
            factory.createSocket("localhost", server.getLocalPort());
            fail("a certificate for 127.0.0.1 was taken for localhost");
        } catch (SSLPeerUnverifiedException expected) {
        }

        CertificateException veto = new CertificateException("not the pinned server");
        factory.addTrustManager(new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                throw veto;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        });
        try {
            factory.createSocket("127.0.0.1", server.getLocalPort());
            fail("the app's trust manager was passed over");
        } catch (IOException expected) {
            assertSame(veto, expected.getCause());
        } finally {
            factory.clearTrustManagers();
        }
    }

    @Test
    public void showsTheIdentityTheAppsKeyManagerChoosesToAServerThatAsksForOne() throws Exception {
        KeyPair caKeys = Certificates.keys();
        X509Certificate ca = Certificates.ca("CN=Test CA", caKeys);
        needClientAuth = true;
        startServer(ca, caKeys);
        setUpWith(ca);
        KeyPair deviceKeys = Certificates.keys();
        X509Certificate device = Certificates.issued("CN=device", deviceKeys.getPublic(), ca, caKeys.getPrivate());
        CitrixSSLSocketFactory.getSocketFactory().addKeyManager(Certificates.keyManager(deviceKeys.getPrivate(), device, ca));

        Socket socket = CitrixSSLSocketFactory.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
        socket.setSoTimeout(20000);
        socket.getOutputStream().write(1);

        assertEquals(1, socket.getInputStream().read());
        assertEquals("CN=device", clientSubject);
        socket.close();
    }

    @Test
    public void theAppsHttpClientFetchesAPageFromAnHttpsServerTheGivenCaSigned() throws Exception {
        KeyPair caKeys = Certificates.keys();
        X509Certificate ca = Certificates.ca("CN=Test CA", caKeys);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 1);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls(ca, caKeys, "localhost")));
        https.createContext("/", exchange -> {
            byte[] body = ("page at " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        https.start();
        setUpWith(ca);
        HttpClient client = HttpFactory.getHttpClient(new HttpRequestParameters());
        // the user's say on a server the CAs do not vouch for is the trust manager's (A6), not this test's
        CitrixSSLSocketFactory.getSocketFactory().clearTrustManagers();
        try {
            HttpResponse response = client.execute(new HttpGet("https://localhost:" + https.getAddress().getPort() + "/start"));

            assertEquals(200, response.getStatusLine().getStatusCode());
            assertEquals("page at /start", EntityUtils.toString(response.getEntity()));
        } finally {
            https.stop(0);
        }
    }

    private static void setUpWith(X509Certificate ca) throws Exception {
        RuntimeEnvironment.getApplication();
        SecurityUtil.initCryptoProvidersWithDefaultCA();
        CitrixSSLSocketFactory.setupSSLSDK(0, new Object[] {ca.getEncoded()});
        // the trust manager an earlier HTTP client of the app left on the shared factory
        CitrixSSLSocketFactory.getSocketFactory().clearTrustManagers();
    }

    /** A TLS server on 127.0.0.1 whose certificate the given CA signed; it sends back what it reads. */
    private void startServer(X509Certificate ca, KeyPair caKeys) throws Exception {
        SSLContext tls = serverTls(ca, caKeys, "127.0.0.1");
        server = tls.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // before accept: the server socket hands its settings to the socket it accepts into then
        ((SSLServerSocket) server).setNeedClientAuth(needClientAuth);
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (SSLSocket peer = (SSLSocket) server.accept()) {
                    if (peer.getNeedClientAuth()) {
                        clientSubject = ((X509Certificate) peer.getSession().getPeerCertificates()[0])
                                .getSubjectX500Principal().getName();
                    }
                    byte[] chunk = new byte[4096];
                    for (int n; (n = peer.getInputStream().read(chunk)) > 0; ) {
                        peer.getOutputStream().write(chunk, 0, n);
                    }
                } catch (IOException ignored) {
                    // a refused handshake or the end of the test
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** The TLS side of a server named name whose certificate the given CA signed; it trusts that CA's clients. */
    private static SSLContext serverTls(X509Certificate ca, KeyPair caKeys, String name) throws Exception {
        KeyPair keys = Certificates.keys();
        X509Certificate cert = Certificates.issued("CN=" + name, keys.getPublic(), ca, caKeys.getPrivate());
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[] {Certificates.keyManager(keys.getPrivate(), cert, ca)}, tmf.getTrustManagers(), null);
        return tls;
    }
}
