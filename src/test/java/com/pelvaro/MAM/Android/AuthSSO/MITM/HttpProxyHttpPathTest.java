package com.pelvaro.MAM.Android.AuthSSO.MITM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.sun.net.httpserver.HttpServer;

import standin.auth.Certificates;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A managed app's plain HTTP request goes through the loopback proxy to a local origin and back;
 * other apps' requests are challenged.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyHttpPathTest {

    private static final String PROXY_ID = "mdxproxytestid";

    private HttpServer origin;
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final ProxyProcessState process = new ProxyProcessState();

    @After
    public void tearDown() {
        if (origin != null) {
            origin.stop(0);
        }
        process.restore();
    }

    /** A local origin that answers every request, recording what reached it; the proxy started as a managed app starts it. */
    private int startOriginAndProxy() throws Exception {
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        origin.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                    + " ua=" + ex.getRequestHeaders().getFirst("User-Agent")
                    + " auth=" + ex.getRequestHeaders().getFirst("Proxy-Authorization"));
            byte[] body = "hello from origin".getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            boolean moved = ex.getRequestURI().getPath().equals("/moved");
            if (moved) {
                ex.getResponseHeaders().add("Location", "/next?lang=en&SID=node7&page=2");
            }
            ex.sendResponseHeaders(moved ? 302 : 200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        origin.start();

        Context context = RuntimeEnvironment.getApplication();
        SecureBrowseArgs args = new SecureBrowseArgs();
        args.nsSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.OFF;
        SplitTunnelRules rules = new SplitTunnelRules(args);
        // the app hands the proxy its client's trust first; the proxy builds its TLS factory with it
        // once for the process, so it is the one CA every proxy test trusts
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("ca", Certificates.sharedCa());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        ClientCertSSLSocketFactory.setTrustManager(tmf.getTrustManagers());
        assertTrue(Helper.initializeForWH(true, false, URI.create("https://127.0.0.1/"), "TestAgent",
                context, PROXY_ID, null, true, true, rules, false));
        assertTrue("proxy listens on loopback", Helper.getPort() > 0);
        return origin.getAddress().getPort();
    }

    /** A GET of the origin's page through the proxy with the given extra header lines; the proxy's answer. */
    private static String get(int originPort, String headers) throws Exception {
        return get(originPort, "/page", headers);
    }

    private static String get(int originPort, String path, String headers) throws Exception {
        String request = "GET http://127.0.0.1:" + originPort + path + " HTTP/1.1\r\n"
                + "Host: 127.0.0.1:" + originPort + "\r\n"
                + headers
                + "Connection: close\r\n\r\n";
        try (Socket app = new Socket(InetAddress.getByName("127.0.0.1"), Helper.getPort())) {
            app.setSoTimeout(15000);
            app.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            app.getOutputStream().flush();
            InputStream in = app.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                if (out.toString("US-ASCII").contains("hello from origin")) {
                    break;
                }
            }
            return out.toString("US-ASCII");
        }
    }

    @Test
    public void httpRequestThroughProxyReachesOriginAndAnswerComesBack() throws Exception {
        int originPort = startOriginAndProxy();

        String answer = get(originPort, "User-Agent: AppAgent " + PROXY_ID + "\r\n");

        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        assertTrue(answer, answer.contains("hello from origin"));
        assertEquals(1, seen.size());
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /page ua="));
        // the proxy id is taken out of the User-Agent before the request leaves the device
        assertTrue(seen.get(0), !seen.get(0).contains(PROXY_ID));
    }

    /** A redirect whose Location carries the gateway node's SID among other parameters gives the node cookie that SID alone. */
    @Test
    public void redirectWithASidGivesTheNodeCookieTheSidAlone() throws Exception {
        int originPort = startOriginAndProxy();

        String answer = get(originPort, "/moved", "User-Agent: AppAgent " + PROXY_ID + "\r\n");

        assertTrue(answer, answer.startsWith("HTTP/1.1 302"));
        assertTrue(answer, answer.contains("Set-Cookie: ACNODEID=node7; Path=/; HttpOnly; Secure\r\n"));
    }

    /** Once the proxy's socket is closed, its accept loop ends instead of failing over and over. */
    @Test
    public void closingTheProxyEndsItsAcceptLoop() throws Exception {
        startOriginAndProxy();
        HttpProxy proxy = Helper.httpsProxy;
        proxy.closeSocket();

        Thread loop = new Thread(proxy);
        loop.setDaemon(true);
        loop.start();
        loop.join(5000);

        assertFalse(loop.isAlive());
    }

    /**
     * Only the managed app may use the proxy: a request without the proxy's id is challenged for
     * the proxy's realm and goes nowhere, as is one authorised for another id; one that carries the
     * id in its proxy authorisation is relayed without it.
     */
    @Test
    public void proxyChallengesRequestsWithoutItsIdAndRelaysThoseAuthorisedWithIt() throws Exception {
        int originPort = startOriginAndProxy();

        String challenged = get(originPort, "User-Agent: OtherApp\r\n");
        assertTrue(challenged, challenged.startsWith("HTTP/1.1 407"));
        assertTrue(challenged, challenged.contains("Proxy-Authenticate: Basic realm=mitmProxy"));
        String otherId = Base64.getEncoder().encodeToString("app:anotherproxyid".getBytes(StandardCharsets.US_ASCII));
        assertTrue(get(originPort, "Proxy-Authorization: Basic " + otherId + "\r\n").startsWith("HTTP/1.1 407"));
        assertTrue(seen.isEmpty());

        String authorised = Base64.getEncoder().encodeToString(("app:" + PROXY_ID).getBytes(StandardCharsets.US_ASCII));
        String answer = get(originPort, "User-Agent: OtherApp\r\nProxy-Authorization: Basic " + authorised + "\r\n");
        assertTrue(answer, answer.contains("hello from origin"));
        assertEquals("GET /page ua=OtherApp auth=null", seen.get(0));
        // of several authorisations in one header only the proxy's is taken out
        String other = Base64.getEncoder().encodeToString("user:pass".getBytes(StandardCharsets.US_ASCII));
        get(originPort, "User-Agent: OtherApp\r\nProxy-Authorization: Basic " + other + ", Basic " + authorised + "\r\n");
        assertEquals("GET /page ua=OtherApp auth=Basic " + other, seen.get(1));
    }
}
