package com.pelvaro.MAM.Android.AuthSSO.MITM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.pelvaro.MAM.Android.AuthSSO.pkop.ClientCert;
import com.pelvaro.MAM.Android.AuthSSO.pkop.MDXCertificate;
import com.pelvaro.MAM.Android.AuthSSO.proxy.FirstSeenCertificatePinningManager;
import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.pelvaro.MAM.Android.AuthSSO.rewritemode.ConnectionParameters;
import com.pelvaro.mdx.crypto.helper.CryptoHelper;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import standin.auth.AccessGatewayStandIn;
import standin.auth.Certificates;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A managed app's requests through the loopback proxy in gateway (secure-browse) mode: for HTTPS the
 * proxy ends the app's TLS with its own certificate; the request goes over TLS to the gateway in its
 * rewritten form with the session cookie, and the gateway's relay of the origin's answer comes back
 * to the app; the split-tunnel rules decide which hosts go that way.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureBrowseGatewayHttpsTest {

    private static final String PROXY_ID = "mdxgatewaytestid";

    private static final String SESSION = "0123456789abcdef";

    private AccessGatewayStandIn gateway;
    private KeyPair gatewayKeys;
    private HttpServer origin;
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
        HttpConstants.SB_PREFIX = "SecureBrowse";
        HttpConstants.SB_PREFIX_URL = "/SecureBrowse/";
    }

    /** A TLS side showing a certificate of keys for localhost and 127.0.0.1 that the shared CA signed. */
    private static SSLContext serverTls(String name, KeyPair keys) throws Exception {
        X509Certificate ca = Certificates.sharedCa();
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

    /** The intranet site (HTTPS with a certificate of the shared CA, or plain HTTP), answering with its path. */
    private int startOrigin(boolean tls) throws Exception {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0);
        if (tls) {
            HttpsServer https = HttpsServer.create(address, 10);
            https.setHttpsConfigurator(new HttpsConfigurator(serverTls("intranet", Certificates.keys())));
            origin = https;
        } else {
            origin = HttpServer.create(address, 10);
        }
        origin.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " ua=" + ex.getRequestHeaders().getFirst("User-Agent")
                    + " cookie=" + ex.getRequestHeaders().getFirst("Cookie"));
            String sent = readAll(ex.getRequestBody());
            byte[] body = ("hello from intranet " + ex.getRequestURI().getPath() + (sent.isEmpty() ? "" : " got " + sent))
                    .getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            if (ex.getRequestURI().getPath().equals("/moved")) {
                ex.getResponseHeaders().add("Location", "/page");
            }
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/moved") ? 302 : 200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        origin.start();
        return origin.getAddress().getPort();
    }

    /**
     * The gateway (HTTPS, a certificate of the shared CA) with alice's session, and the proxy started in
     * gateway mode with the profile the agent's provider hands a managed app for its translated URL
     * (the gateway's address, the session cookie, the user's accepted certificates, split tunnel off
     * unless the given settings say otherwise).
     */
    private void startGatewayAndProxy(Bundle settings) throws Exception {
        startGateway();
        startProxy(gateway.baseUrl() + "/", SESSION, settings, null);
    }

    private void startGateway() throws Exception {
        gatewayKeys = Certificates.keys();
        gateway = new AccessGatewayStandIn(0, "alice", "secret", serverTls("gateway", gatewayKeys));
        SSLContext intranetTls = SSLContext.getInstance("TLSv1.2");
        TrustManagerFactory gatewayTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        gatewayTrust.init(trusting(Certificates.sharedCa()));
        intranetTls.init(null, gatewayTrust.getTrustManagers(), null);
        gateway.intranetTls = intranetTls;
        gateway.sessions.put(SESSION, "alice");
    }

    private void startProxy(String translatedUrl, String session, Bundle settings, HashMap<String, ArrayList<String>> pinnedKeys)
            throws Exception {
        Bundle profile = new Bundle(settings);
        profile.putString("translatedurl", translatedUrl);
        if (session != null) {
            profile.putString("COOKIE", "NSC_AAAC=" + session);
        }
        char[] password = "accepted".toCharArray();
        ByteArrayOutputStream accepted = new ByteArrayOutputStream();
        trusting(Certificates.sharedCa()).store(accepted, password);
        profile.putByteArray("USER_ACCEPTED_CERTS_KEY_STORE", accepted.toByteArray());
        profile.putCharArray("USER_ACCEPTED_CERTS_KEY_STORE_PASSWORD", password);
        SecureBrowseArgs args = SecureBrowseArgs.fromBundle(profile);
        args.pinnedPublicKeys = pinnedKeys;
        assertTrue(Helper.initialize(RuntimeEnvironment.getApplication(), PROXY_ID, args, true));
        assertTrue("proxy listens on loopback", Helper.getPort() > 0);
    }

    /** The pins the agent hands with the profile: the key (Base64 of its encoding) and the hosts that must show it. */
    private static HashMap<String, ArrayList<String>> pin(PublicKey key, String host) {
        HashMap<String, ArrayList<String>> pins = new HashMap<>();
        pins.put(android.util.Base64.encodeToString(key.getEncoded(), android.util.Base64.DEFAULT),
                new ArrayList<>(Arrays.asList(host)));
        return pins;
    }

    /** A plain HTTP GET of the URL through the proxy, as the managed app sends it; the answer, read until the server closes. */
    private static String httpGet(String url) throws Exception {
        String host = url.split("/")[2];
        try (Socket app = new Socket(InetAddress.getByName("127.0.0.1"), Helper.getPort())) {
            app.setSoTimeout(15000);
            app.getOutputStream().write(("GET " + url + " HTTP/1.1\r\nHost: " + host + "\r\n"
                    + "User-Agent: AppAgent " + PROXY_ID + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            app.getOutputStream().flush();
            return readAll(app.getInputStream());
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toString("US-ASCII");
    }

    /**
     * The app's CONNECT to the host through the proxy, then its TLS with the proxy, which shows its
     * own certificate (the one the app trusts).
     */
    private static SSLSocket tunnel(int originPort) throws Exception {
        X509KeyManager tunnel = (X509KeyManager) CryptoHelper.generateTunnelKeyManager()[0];
        X509Certificate proxyCert = tunnel.getCertificateChain(tunnel.getServerAliases("RSA", null)[0])[0];
        TrustManagerFactory appTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        appTrust.init(trusting(proxyCert));
        SSLContext appTls = SSLContext.getInstance("TLSv1.2");
        appTls.init(null, appTrust.getTrustManagers(), null);

        Socket app = new Socket(InetAddress.getByName("127.0.0.1"), Helper.getPort());
        app.setSoTimeout(15000);
        app.getOutputStream().write(("CONNECT localhost:" + originPort + " HTTP/1.1\r\n"
                + "Host: localhost:" + originPort + "\r\n"
                + "User-Agent: AppAgent " + PROXY_ID + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        app.getOutputStream().flush();
        String established = readHead(app.getInputStream());
        assertTrue(established, established.startsWith("HTTP/1.1 200"));
        SSLSocket tls = (SSLSocket) appTls.getSocketFactory().createSocket(app, "127.0.0.1", Helper.getPort(), true);
        tls.startHandshake();
        return tls;
    }

    @Test
    public void httpsRequestGoesToTheGatewayRewrittenWithTheSessionAndTheOriginsAnswerComesBack() throws Exception {
        int originPort = startOrigin(true);
        startGatewayAndProxy(new Bundle());

        String answer;
        try (SSLSocket tls = tunnel(originPort)) {
            tls.getOutputStream().write(("GET /page?q=1 HTTP/1.1\r\n"
                    + "Host: localhost:" + originPort + "\r\n"
                    + "User-Agent: AppAgent " + PROXY_ID + "\r\n"
                    + "Cookie: app=1\r\n"
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            tls.getOutputStream().flush();
            answer = readAll(tls.getInputStream());
        }

        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        assertTrue(answer, answer.contains("hello from intranet /page"));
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

    /** The app's second request on the same TLS connection goes through the gateway as the first did. */
    @Test
    public void secondRequestOnAKeptTlsConnectionGoesThroughToo() throws Exception {
        int originPort = startOrigin(true);
        startGatewayAndProxy(new Bundle());

        String answers;
        try (SSLSocket tls = tunnel(originPort)) {
            tls.getOutputStream().write(("GET /one HTTP/1.1\r\nHost: localhost:" + originPort + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            tls.getOutputStream().flush();
            ByteArrayOutputStream first = new ByteArrayOutputStream();
            int b;
            while (!first.toString("US-ASCII").contains("hello from intranet /one") && (b = tls.getInputStream().read()) != -1) {
                first.write(b);
            }
            assertTrue(first.toString("US-ASCII"), first.toString("US-ASCII").startsWith("HTTP/1.1 200"));
            tls.getOutputStream().write(("GET /two HTTP/1.1\r\nHost: localhost:" + originPort + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            tls.getOutputStream().flush();
            answers = readAll(tls.getInputStream());
        }

        assertTrue(answers, answers.startsWith("HTTP/1.1 200"));
        assertTrue(answers, answers.contains("hello from intranet /two"));
        assertEquals(Arrays.asList("GET /SecureBrowse/https/localhost:" + originPort + "/one",
                "GET /SecureBrowse/https/localhost:" + originPort + "/two"), gateway.requests);
    }

    /**
     * With split tunnel on, a plain HTTP request to a host of the intranet's DNS suffix goes to the
     * gateway in its rewritten form; one to any other host goes straight to it, past the gateway.
     */
    @Test
    public void httpRequestsGoThroughTheGatewayOnlyForHostsTheSplitTunnelRulesTunnel() throws Exception {
        int originPort = startOrigin(false);
        Bundle settings = new Bundle();
        settings.putBoolean("SplitTunnelOn", true);
        settings.putStringArray("SuffixList", new String[] {"corp.test"});
        startGatewayAndProxy(settings);
        gateway.intranetHosts.put("wiki.corp.test", "127.0.0.1");

        String tunneled = httpGet("http://wiki.corp.test:" + originPort + "/wiki");
        assertTrue(tunneled, tunneled.contains("hello from intranet /wiki"));
        assertEquals(Arrays.asList("GET /SecureBrowse/http/wiki.corp.test:" + originPort + "/wiki"), gateway.requests);

        String direct = httpGet("http://localhost:" + originPort + "/public");
        assertTrue(direct, direct.contains("hello from intranet /public"));
        assertEquals(1, gateway.requests.size());
        assertEquals(2, seen.size());
        assertTrue(seen.get(1), seen.get(1).startsWith("GET /public ua=AppAgent"));
    }

    /** A query with a lone '%' (a search for "100%") goes through the gateway with its '%' escaped. */
    @Test
    public void queryWithALonePercentSignGoesThroughTheGateway() throws Exception {
        int originPort = startOrigin(false);
        startGatewayAndProxy(new Bundle());

        String answer = httpGet("http://localhost:" + originPort + "/page?q=100%");

        assertTrue(answer, answer.contains("hello from intranet /page"));
        assertEquals(Arrays.asList("GET /SecureBrowse/http/localhost:" + originPort + "/page?q=100%25"), gateway.requests);
    }

    /** A form the app posts goes through the gateway with its body; a request to the gateway's own host goes to it as it is. */
    @Test
    public void postedBodyGoesThroughTheGatewayAndTheGatewaysOwnPagesAreNotRewritten() throws Exception {
        int originPort = startOrigin(false);
        startGatewayAndProxy(new Bundle());

        String form = "user=alice&note=hi";
        String posted;
        try (Socket app = new Socket(InetAddress.getByName("127.0.0.1"), Helper.getPort())) {
            app.setSoTimeout(15000);
            app.getOutputStream().write(("POST http://localhost:" + originPort + "/form HTTP/1.1\r\nHost: localhost:" + originPort
                    + "\r\nUser-Agent: AppAgent " + PROXY_ID + "\r\nContent-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: " + form.length() + "\r\nConnection: close\r\n\r\n" + form).getBytes(StandardCharsets.US_ASCII));
            app.getOutputStream().flush();
            posted = readAll(app.getInputStream());
        }
        assertTrue(posted, posted.contains("hello from intranet /form got " + form));
        assertEquals("POST /SecureBrowse/http/localhost:" + originPort + "/form", gateway.requests.get(0));

        String logonPage = httpGet("http://127.0.0.1:" + gateway.getPort() + "/vpn/index.html");
        assertTrue(logonPage, logonPage.startsWith("HTTP/1.1 200"));
        assertEquals("GET /vpn/index.html", gateway.requests.get(1));
    }

    /** A redirect that the gateway gives in its own form reaches the app as the target's own URL, which the app asks the proxy for again. */
    @Test
    public void redirectThroughTheGatewayReachesTheAppAsTheTargetsOwnUrl() throws Exception {
        int originPort = startOrigin(false);
        startGatewayAndProxy(new Bundle());

        String answer = httpGet("http://localhost:" + originPort + "/moved");

        assertTrue(answer, answer.startsWith("HTTP/1.1 302"));
        assertTrue(answer, answer.contains("Location: http://localhost:" + originPort + "/page\r\n"));
        assertEquals(Arrays.asList("GET /SecureBrowse/http/localhost:" + originPort + "/moved"), gateway.requests);
    }

    /**
     * With the gateway's key pinned, the proxy reaches the gateway only while it shows that key: a
     * gateway whose key is not the pinned one gets no request, though its CA is trusted.
     */
    @Test
    public void pinnedGatewayKeyLetsRequestsThroughAndAnotherKeyStopsThem() throws Exception {
        int originPort = startOrigin(false);
        startGateway();
        startProxy(gateway.baseUrl() + "/", SESSION, new Bundle(), pin(gatewayKeys.getPublic(), "127.0.0.1"));

        String pinned = httpGet("http://localhost:" + originPort + "/page");
        assertTrue(pinned, pinned.contains("hello from intranet /page"));
        assertEquals(1, gateway.requests.size());

        gateway.sessions.put("fedcba9876543210", "alice");
        startProxy(gateway.baseUrl() + "/", "fedcba9876543210", new Bundle(), pin(Certificates.keys().getPublic(), "127.0.0.1"));
        String refused = httpGet("http://localhost:" + originPort + "/other");
        assertTrue(refused, !refused.contains("hello from intranet"));
        assertEquals(1, gateway.requests.size());
        assertEquals(1, seen.size());
    }

    /**
     * Given no session cookie, the proxy's start redeems the one-time URL the agent got for the
     * gateway's rewrite-mode service: it keeps the session that comes with it, asks the gateway for
     * its secure-browse prefix and rewrites requests with that prefix.
     */
    @Test
    public void startFromAOneTimeUrlTakesTheGatewaysSessionAndPrefix() throws Exception {
        int originPort = startOrigin(false);
        startGateway();
        gateway.secureBrowsePrefix = "sbgw";
        // the agent's ticket for the rewrite-mode service, asked in alice's session
        String service = gateway.baseUrl() + "/AGServices/rewriteMode";
        HttpsURLConnection ticketing = (HttpsURLConnection) new URL(gateway.baseUrl() + "/AGServices/ticketing?url="
                + Base64.getEncoder().encodeToString(service.getBytes(StandardCharsets.UTF_8))).openConnection();
        ticketing.setSSLSocketFactory(gateway.intranetTls.getSocketFactory());
        ticketing.setRequestMethod("POST");
        ticketing.setRequestProperty("Cookie", "NSC_AAAC=" + SESSION);
        String oneTime = readAll(ticketing.getInputStream()).substring("Y:".length());

        startProxy(oneTime, null, new Bundle(), null);
        String answer = httpGet("http://localhost:" + originPort + "/page");

        assertTrue(answer, answer.contains("hello from intranet /page"));
        assertEquals(Arrays.asList("GET " + URI.create(oneTime).getPath(), "GET /AGServices/rewriteMode",
                "GET /sbgw/http/localhost:" + originPort + "/page"), gateway.requests.subList(1, 4));
        assertEquals(Arrays.asList("GET http://localhost:" + originPort + "/page user=alice gateway=127.0.0.1"),
                gateway.relayed);
    }

    /**
     * A gateway that no longer knows the session refuses the rewritten request; the proxy drops the
     * app's request and tells the app manager, once, that the gateway cookie expired.
     */
    @Test
    public void expiredGatewaySessionEndsTheRequestAndAsksForANewLogonOnce() throws Exception {
        int originPort = startOrigin(false);
        startGatewayAndProxy(new Bundle());
        gateway.sessions.clear();

        String answer = httpGet("http://localhost:" + originPort + "/page");
        assertEquals("", answer);
        String again = httpGet("http://localhost:" + originPort + "/page");
        assertEquals("", again);

        assertEquals(2, gateway.requests.size());
        assertTrue(seen.isEmpty());
        assertTrue(ConnectionParameters.getInstance().getLoginInProgress());
        Intent expired = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("AGCookieExpired", expired.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** A gateway whose server certificate is refused keeps the gateway client certificate the proxy holds. */
    @Test
    public void serverCertificateFailureKeepsTheGatewayClientCertificate() throws Exception {
        ClientCert certs = ClientCert.getInstance(RuntimeEnvironment.getApplication());
        MDXCertificate held = new MDXCertificate();
        ReflectionHelpers.setField(certs, "mAGCertificate", held);
        SSLHandshakeException refused = new SSLHandshakeException("server certificate not trusted");
        refused.initCause(new CertificateException("unknown issuer"));

        Utils.handleClientCertException(RuntimeEnvironment.getApplication(), "AG", refused);

        assertSame(held, certs.getAGCertificate());
    }
}
