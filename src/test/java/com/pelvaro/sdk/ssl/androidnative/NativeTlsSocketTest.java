package com.pelvaro.sdk.ssl.androidnative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.pelvaro.work.securityutils.SecurityUtil;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

/**
 * A8: the SDK's socket factory carries TLS over its native library's stand-in to a server on
 * 127.0.0.1 whose CA is given at set-up, both ways, over more than one record and to the close
 * alerts of both sides; a server signed by another CA, a certificate for another name and a chain
 * the app's trust manager rejects are refused; a server that asks for a client certificate gets the
 * one the app's key manager chooses.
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
        KeyPair caKeys = keys();
        X509Certificate ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys, true);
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
        KeyPair otherKeys = keys();
        startServer(certificate("CN=Other CA", otherKeys, "CN=Other CA", otherKeys, true), otherKeys);
        KeyPair caKeys = keys();
        setUpWith(certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys, true));

        try {
            CitrixSSLSocketFactory.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
            fail("a server signed by an unknown CA was trusted");
        } catch (SSLPeerUnverifiedException expected) {
        }
    }

    @Test
    public void refusesAnotherPeerNameAndWhatTheAppsTrustManagerRejects() throws Exception {
        KeyPair caKeys = keys();
        X509Certificate ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys, true);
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
        KeyPair caKeys = keys();
        X509Certificate ca = certificate("CN=Test CA", caKeys, "CN=Test CA", caKeys, true);
        needClientAuth = true;
        startServer(ca, caKeys);
        setUpWith(ca);
        KeyPair deviceKeys = keys();
        X509Certificate device = certificate("CN=device", deviceKeys, "CN=Test CA", caKeys, false);
        CitrixSSLSocketFactory.getSocketFactory().addKeyManager(keyManager(deviceKeys, device, ca));

        Socket socket = CitrixSSLSocketFactory.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort());
        socket.setSoTimeout(20000);
        socket.getOutputStream().write(1);

        assertEquals(1, socket.getInputStream().read());
        assertEquals("CN=device", clientSubject);
        socket.close();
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
        KeyPair keys = keys();
        X509Certificate cert = certificate("CN=127.0.0.1", keys, ca.getSubjectX500Principal().getName(), caKeys, false);
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[] {keyManager(keys, cert, ca)}, tmf.getTrustManagers(), null);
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

    private static X509KeyManager keyManager(KeyPair keys, X509Certificate cert, X509Certificate ca) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("key", keys.getPrivate(), "pw".toCharArray(), new X509Certificate[] {cert, ca});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "pw".toCharArray());
        return (X509KeyManager) kmf.getKeyManagers()[0];
    }

    private static KeyPair keys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
            boolean isCa) throws Exception {
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(System.nanoTime()));
        generator.setIssuerDN(new X500Principal(issuer));
        generator.setSubjectDN(new X500Principal(subject));
        generator.setNotBefore(new Date(System.currentTimeMillis() - 60000L));
        generator.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        generator.setPublicKey(subjectKeys.getPublic());
        generator.setSignatureAlgorithm("SHA256withRSA");
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(isCa));
        if (!isCa) {
            generator.addExtension(X509Extensions.SubjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        }
        return generator.generate(issuerKeys.getPrivate());
    }
}
