package com.pelvaro.MAM.Android.AuthSSO.MITM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.pelvaro.MAM.Android.AuthSSO.proxy.FirstSeenCertificatePinningManager;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;
import com.pelvaro.mdx.crypto.helper.CryptoHelper;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.auth.AccessGatewayStandIn;
import standin.auth.Certificates;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A managed app's HTTPS request through the loopback proxy in gateway (secure-browse) mode: the
 * proxy ends the app's TLS with its own certificate, sends the request over TLS to the gateway in
 * its rewritten form with the session cookie, and the gateway's relay of the origin's answer comes
 * back to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureBrowseGatewayHttpsTest {

    private static final String PROXY_ID = "mdxgatewaytestid";

    private AccessGatewayStandIn gateway;
    private HttpsServer origin;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final ProxyProcessState process = new ProxyProcessState();

    @After
    public void tearDown() {
        if (gateway != null) {
            gateway.close();
        }
        if (origin != null) {
            origin.stop(0);
        }
        process.restore();
        // what the gateway mode's start set for the process, as a fresh process has it
        HttpProxy.sNetworkBlock = false;
        ClientCertSSLSocketFactory.setKeyManager(null);
        FirstSeenCertificatePinningManager.getInstance().initialize(null, true);
        ReflectionHelpers.setStaticField(ConnectionParameters.class, "connParams", null);
        ReflectionHelpers.setStaticField(ClientCert.class, "mClientCert", null);
    }

    /** A TLS side showing a certificate for localhost and 127.0.0.1 that the shared CA signed. */
    private static SSLContext serverTls(String name) throws Exception {
        X509Certificate ca = Certificates.sharedCa();
        KeyPair keys = Certificates.keys();
        X509Certificate cert = Certificates.certificate(new X500Principal("CN=" + name), keys.getPublic(),
                ca.getSubjectX500Principal(), Certificates.sharedCaKey(), 1, "localhost", "127.0.0.1");
        SSLContext tls = SSLContext.getInstance("TLSv1.2");
        tls.init(new KeyManager[] {Certificates.keyManager(keys.getPrivate(), cert, ca)}, null, null);
        return tls;
    }

    private static KeyStore trusting(X509Certificate cert) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("ca", cert);
        return store;
    }

    /** The answer the proxy writes in clear to a CONNECT, up to its blank line (the TLS bytes come after). */
    private static String readHead(InputStream in) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString("US-ASCII");
    }

    @Test
    public void httpsRequestGoesToTheGatewayRewrittenWithTheSessionAndTheOriginsAnswerComesBack() throws Exception {
        // the intranet site, reached only by the gateway
        origin = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        origin.setHttpsConfigurator(new HttpsConfigurator(serverTls("intranet")));
        origin.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " ua=" + ex.getRequestHeaders().getFirst("User-Agent")
                    + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"));
            byte[] body = "hello from intranet".getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        origin.start();
        int originPort = origin.getAddress().getPort();

        gateway = new AccessGatewayStandIn(0, "alice", "secret", serverTls("gateway"));
        SSLContext intranetTls = SSLContext.getInstance("TLSv1.2");
        TrustManagerFactory gatewayTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        gatewayTrust.init(trusting(Certificates.sharedCa()));
        intranetTls.init(null, gatewayTrust.getTrustManagers(), null);
        gateway.intranetTls = intranetTls;
        String session = "0123456789abcdef";
        gateway.sessions.put(session, "alice");

        // what the agent's provider hands a managed app for its translated URL
        Bundle profile = new Bundle();
        profile.putString("translatedurl", gateway.baseUrl() + "/");
        profile.putString("COOKIE", "NSC_AAAC=" + session);
        profile.putBoolean("SplitTunnelOff", true);
        char[] password = "accepted".toCharArray();
        ByteArrayOutputStream accepted = new ByteArrayOutputStream();
        trusting(Certificates.sharedCa()).store(accepted, password);
        profile.putByteArray("USER_ACCEPTED_CERTS_KEY_STORE", accepted.toByteArray());
        profile.putCharArray("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", password);
        SecureBrowseArgs args = SecureBrowseArgs.fromBundle(profile);
        assertTrue(Helper.initialize(RuntimeEnvironment.getApplication(), PROXY_ID, args, true));
        assertTrue("proxy listens on loopback", Helper.getPort() > 0);

        // the app trusts the proxy's own certificate
        X509KeyManager tunnel = (X509KeyManager) CryptoHelper.generateTunnelKeyManager()[0];
        X509Certificate proxyCert = tunnel.getCertificateChain(tunnel.getServerAliases("RSA", null)[0])[0];
        TrustManagerFactory appTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        appTrust.init(trusting(proxyCert));
        SSLContext appTls = SSLContext.getInstance("TLSv1.2");
        appTls.init(null, appTrust.getTrustManagers(), null);

        String answer;
        try (Socket app = new Socket(InetAddress.getByName("127.0.0.1"), Helper.getPort())) {
            app.setSoTimeout(15000);
            app.getOutputStream().write(("CONNECT localhost:" + originPort + " HTTP/1.1\r\n"
                    + "Host: localhost:" + originPort + "\r\n"
                    + "User-Agent: AppAgent " + PROXY_ID + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            app.getOutputStream().flush();
            String established = readHead(app.getInputStream());
            assertTrue(established, established.startsWith("HTTP/1.1 200"));

            SSLSocket tls = (SSLSocket) appTls.getSocketFactory().createSocket(app, "127.0.0.1", Helper.getPort(), true);
            tls.startHandshake();
            tls.getOutputStream().write(("GET /page?q=1 HTTP/1.1\r\n"
                    + "Host: localhost:" + originPort + "\r\n"
                    + "User-Agent: AppAgent " + PROXY_ID + "\r\n"
                    + "Cookie: app=1\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            tls.getOutputStream().flush();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            InputStream in = tls.getInputStream();

            while (!out.toString("US-ASCII").contains("hello from intranet") && (n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            answer = out.toString("US-ASCII");
        }

        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        assertTrue(answer, answer.contains("hello from intranet"));
        // the gateway got the request in its secure-browse form, over TLS, with the session cookie
        assertTrue(gateway.requests.toString(),
                gateway.requests.contains("GET /SecureBrowse/https/localhost:" + originPort + "/page?q=1"));
        assertEquals(Arrays.asList("GET https://localhost:" + originPort + "/page?q=1 user=alice gateway=127.0.0.1"),
                gateway.relayed);
        // the app's own cookie went on, the gateway's session and the proxy's id did not
        assertEquals(1, seen.size());
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /page?q=1 ua=AppAgent"));
        assertTrue(seen.get(0), seen.get(0).endsWith(" cookie=app=1"));
        assertTrue(seen.get(0), !seen.get(0).contains(PROXY_ID));
    }
}
