/*
 * Runs WebServer on a loopback port with one module registered under the suffix req and sends raw
 * HTTP to it over sockets. The module answers only /echo.req, sending back the body prefixed with
 * got, and returns false for any other path. The tests show three things: a suffix with no module
 * gets 404, a false from the module gets 400, and a kept-alive connection serves requests until
 * one carries Connection: close. start runs the server loop on its own thread and waits for
 * is_server_running, and stop shuts it down after each test.
 */
package com.tellelin.ewrs.webserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** The remote-support web server on loopback: requests reach the module of their suffix, one connection serves several. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebServerTest {

    private WebServer server;
    private int port;

    @Before
    public void start() throws Exception {
        // The probe finds a free port and closes it right away so the server can bind there.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        server = new WebServer(RuntimeEnvironment.getApplication(), "127.0.0.1", port, 10);
        server.setModule("req", new IWebModule() {
            @Override
            public boolean handleRequest(HttpSession session, IRequest request, IResponse response) throws IOException {
                // Returning false declines the request; the second test sees that as 400.
                if (!request.getPath().equals("/echo.req")) {
                    return false;
                }
                byte[] body = request.readContent();
                // The reply body is got followed by the request body, so hello gives 9 characters
                // and hi gives 6.
                response.send(200, "OK", "text/plain", ("got " + new String(body, "UTF-8")).getBytes("UTF-8"));
                return true;
            }

            @Override
            public int ctrl(int code, int arg1, int arg2, Object data) {
                // ctrl returns -1 for every code, and release does nothing.
                return -1;
            }

            @Override
            public void release() {
            }
        });
        Thread t = new Thread(() -> {
            try {
                server.runServer();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        // Waits up to 100 times at 20 ms, two seconds, for the server loop to report running; the
        // test goes on either way.
        for (int i = 0; i < 100 && !server.is_server_running; i++) {
            Thread.sleep(20);
        }
    }

    @After
    public void stop() {
        server.stopServer();
    }

    @Test
    public void oneConnectionServesRequestsUntilTheClientAsksToClose() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            OutputStream out = s.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));

            // Content-Length 5 covers hello exactly, so the server reads the body without waiting
            // for more.
            out.write("POST /echo.req HTTP/1.1\r\nContent-Length: 5\r\n\r\nhello".getBytes("UTF-8"));
            assertEquals("HTTP/1.1 200 OK", in.readLine());
            // With no Connection header on the first request, the response keeps the connection
            // alive for the second one.
            assertTrue(readHead(in).contains("Connection: keep-alive"));
            assertEquals("got hello", readBody(in, 9));

            // The client's Connection: close header makes the server answer close and end the
            // connection after this response.
            out.write("POST /echo.req HTTP/1.1\r\nConnection: close\r\nContent-Length: 2\r\n\r\nhi".getBytes("UTF-8"));
            assertEquals("HTTP/1.1 200 OK", in.readLine());
            assertTrue(readHead(in).contains("Connection: close"));
            assertEquals("got hi", readBody(in, 6));
            // -1 shows the server closed the socket once the close response was sent.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void unknownSuffixIsNotFoundAndARefusedRequestIsBad() throws Exception {
        // index.htm has no req suffix, so no module is found; other.req reaches the module, which
        // declines it.
        assertEquals("HTTP/1.1 404 Not Found", firstLine("GET /index.htm HTTP/1.0\r\n\r\n"));
        assertEquals("HTTP/1.1 400 Bad Request", firstLine("GET /other.req HTTP/1.0\r\n\r\n"));
    }

    private String firstLine(String request) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(request.getBytes("UTF-8"));
            // Returns only the status line; these HTTP/1.0 requests still get an HTTP/1.1 status
            // line back.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")).readLine();
        }
    }

    private static String readHead(BufferedReader in) throws IOException {
        StringBuilder head = new StringBuilder();
        String line;
        // Consumes header lines up to the blank line that ends the head, or up to the end of the
        // stream.
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            head.append(line).append('\n');
        }
        return head.toString();
    }

    private static String readBody(BufferedReader in, int n) throws IOException {
        char[] body = new char[n];
        int off = 0;
        while (off < n) {
            // read may return fewer chars than asked for, so the loop repeats until n chars have
            // arrived.
            off += in.read(body, off, n - off);
        }
        return new String(body);
    }
}
