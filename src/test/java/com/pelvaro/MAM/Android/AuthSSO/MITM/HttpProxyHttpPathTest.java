package com.pelvaro.MAM.Android.AuthSSO.MITM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.MAM.Android.AuthSSO.proxy.Helper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A managed app's plain HTTP request goes through the loopback proxy to a local origin and back. */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyHttpPathTest {

    private static final String PROXY_ID = "mdxproxytestid";

    private HttpServer origin;
    private final String savedAgent = System.getProperty("http.agent");

    @After
    public void tearDown() {
        if (origin != null) {
            origin.stop(0);
        }
        Helper.httpsProxy = null;
        Helper.mSecureBrowseArgs = null;
        if (savedAgent == null) {
            System.clearProperty("http.agent");
        } else {
            System.setProperty("http.agent", savedAgent);
        }
    }

    @Test
    public void httpRequestThroughProxyReachesOriginAndAnswerComesBack() throws Exception {
        final List<String> seen = new CopyOnWriteArrayList<>();
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        origin.createContext("/", ex -> {
            seen.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath()
                    + " ua=" + ex.getRequestHeaders().getFirst("User-Agent"));
            byte[] body = "hello from origin".getBytes(StandardCharsets.US_ASCII);
            ex.getResponseHeaders().add("Content-Type", "text/plain");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        origin.start();
        int originPort = origin.getAddress().getPort();

        Context context = RuntimeEnvironment.getApplication();
        SecureBrowseArgs args = new SecureBrowseArgs();
        args.nsSplitTunnelMode = SplitTunnelRules.SplitTunnelMode.OFF;
        SplitTunnelRules rules = new SplitTunnelRules(args);
        assertTrue(Helper.initializeForWH(true, false, URI.create("https://127.0.0.1/"), "TestAgent",
                context, PROXY_ID, null, true, true, rules, false));

        int proxyPort = Helper.getPort();
        assertTrue("proxy listens on loopback", proxyPort > 0);

        String request = "GET http://127.0.0.1:" + originPort + "/page HTTP/1.1\r\n"
                + "Host: 127.0.0.1:" + originPort + "\r\n"
                + "User-Agent: AppAgent " + PROXY_ID + "\r\n"
                + "Connection: close\r\n\r\n";
        String answer;
        try (Socket app = new Socket(InetAddress.getByName("127.0.0.1"), proxyPort)) {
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
            answer = out.toString("US-ASCII");
        }

        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        assertTrue(answer, answer.contains("hello from origin"));
        assertEquals(1, seen.size());
        assertTrue(seen.get(0), seen.get(0).startsWith("GET /page ua="));
        // the proxy id is taken out of the User-Agent before the request leaves the device
        assertTrue(seen.get(0), !seen.get(0).contains(PROXY_ID));
    }
}
