/*
 * Serves one socket connection through calls that its caller makes in pairs. handleRequest reads
 * the request line and headers, picks the module, and makes sure some answer is written.
 * endRequest then flushes and decides whether the connection stays open. The request, response and
 * keep-alive flag are per-request fields shared by both calls and by the inner Request and
 * Response, so endRequest must follow the handleRequest it ends. The session adds itself to the
 * server's SessionMgr when it is built and removes itself in close, which SessionMgr.clear also
 * calls.
 */
package com.tellelin.ewrs.webserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One client connection of the WebServer: reads HTTP/1.x requests one after the other, hands
 * each to the module of its path's suffix, and is the transport that modules read the body from
 * and write raw answers to. A connection is kept for the next request while answers carry their
 * length, up to the server's max_keep_alive requests, and waits keep_alive_timeout seconds for it.
 */
public class HttpSession {

    private final WebServer server;
    private final SocketChannel channel;
    private InputStream in;
    private DataOutputStream out;
    private boolean closed = false;

    private Request request;
    private Response response;
    private boolean keepAlive;
    /**
     * The number of requests kept alive so far on this connection, checked against max_keep_alive.
     */
    private int served = 0;

    public HttpSession(WebServer server, SocketChannel channel) {
        this.server = server;
        this.channel = channel;
        try {
            Socket socket = channel.socket();
            // keep_alive_timeout, given in seconds, becomes the socket read timeout in
            // milliseconds. A value of 0 means reads wait without limit.
            socket.setSoTimeout(server.keep_alive_timeout * 1000);
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = new DataOutputStream(socket.getOutputStream());
        } catch (IOException e) {
            // The session is still registered below; handleRequest then returns -1 at once.
            closed = true;
        }
        server.getSessionMgr().add(this);
    }

    public WebServer getServer() {
        return server;
    }

    /**
     * Reads and serves one request. Returns 0 when it was served, -1 when the client closed the
     * connection (or it was closed) before a request came.
     */
    public int handleRequest() throws IOException {
        // These are cleared first so that, after an early return, endRequest sees no request and
        // closes the connection instead of keeping it.
        request = null;
        response = null;
        if (closed) {
            return -1;
        }
        try {
            request = readRequest();
        } catch (IOException e) {
            // A malformed request line, a read failure or a timeout closes the connection before
            // the exception goes on to the caller.
            close();
            throw e;
        }
        if (request == null) {
            return -1;
        }
        response = new Response();
        String connection = request.getHeader("Connection");
        // HTTP/1.1 keeps the connection unless the client sends Connection: close. HTTP/1.0, which
        // is also assumed when the request line has no version, keeps it only on Connection:
        // keep-alive. Response.start can still turn keep-alive off.
        keepAlive = request.version.equals("HTTP/1.1")
                ? !"close".equalsIgnoreCase(connection) : "keep-alive".equalsIgnoreCase(connection);

        IWebModule module = server.getModuleMgr().findModule(request.getPath());
        boolean handled = module != null && module.handleRequest(this, request, response);
        // Every request gets an answer: 404 when no module has the suffix, 400 when the module
        // refused without answering, and an empty 200 when it served the request but wrote
        // nothing. An answer a module already started is left as it is.
        if (!response.isStarted()) {
            if (module == null) {
                response.send(404, "Not Found", "text/plain", new byte[0]);
            } else if (!handled) {
                response.send(400, "Bad Request", "text/plain", new byte[0]);
            } else {
                response.send(200, "OK", "text/plain", new byte[0]);
            }
        }
        return 0;
    }

    /**
     * Ends the request: the answer is flushed. Returns true when the connection waits for another
     * request; otherwise it is closed.
     */
    public boolean endRequest() {
        if (closed) {
            return false;
        }
        try {
            out.flush();
        } catch (IOException e) {
            close();
            return false;
        }
        // The pre-increment counts this request. With max_keep_alive 3, the first two requests
        // return true and the third closes, so a connection serves at most three requests.
        if (request != null && keepAlive && ++served < server.max_keep_alive) {
            return true;
        }
        close();
        return false;
    }

    /**
     * Synchronized and guarded by closed, so a second call, such as SessionMgr.clear racing the
     * connection's own end, does nothing.
     */
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            channel.close();
        } catch (IOException e) {
            // already gone
        }
        server.getSessionMgr().remove(this);
    }

    public boolean isClosed() {
        return closed;
    }

    // The transport that modules use for bodies and raw answers.

    public int read(byte[] b, int off, int len) throws IOException {
        return in.read(b, off, len);
    }

    /**
     * Flushing is optional so several writes can go out together; endRequest flushes whatever
     * remains.
     */
    public void write(byte[] b, boolean flush) throws IOException {
        out.write(b);
        if (flush) {
            out.flush();
        }
    }

    /** Four bytes, most significant first. */
    public void writeInt(int value) throws IOException {
        // Flushes at once, so the four bytes reach the client before the handler returns.
        out.writeInt(value);
        out.flush();
    }

    private Request readRequest() throws IOException {
        String line = readLine();
        // Skips blank lines before the request line, such as a stray CR LF between kept-alive
        // requests.
        while (line != null && line.isEmpty()) {
            line = readLine();
        }
        if (line == null) {
            return null;
        }
        // Splits on single spaces, so "GET /poll.req HTTP/1.1" gives three parts. A line with only
        // a method and a path is taken as HTTP/1.0.
        String[] parts = line.split(" ");
        if (parts.length < 2) {
            throw new IOException("bad request line: " + line);
        }
        Request r = new Request();
        r.method = parts[0];
        r.version = parts.length > 2 ? parts[2] : "HTTP/1.0";
        String path = parts[1];
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // "/dir/" becomes "/dir/" plus index_page, so it can match a module by that page's suffix.
        if (path.endsWith("/")) {
            path += server.index_page;
        }
        r.path = path;
        // Headers end at the first empty line or at the end of the stream. Lines with no colon, or
        // with one in first place, are dropped, and a repeated name keeps its last value. Names
        // are lowercased so getHeader matches any case.
        while ((line = readLine()) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                r.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        return r;
    }

    /** A line without its CR LF, or null at the end of the stream. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads one byte at a time from the buffered stream and drops a CR anywhere in the line,
        // not only before the LF.
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        // A last line with no LF is still returned; null comes only when the stream ends before
        // any byte of the line.
        if (c < 0 && line.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char, so any bytes decode.
        return line.toString("ISO-8859-1");
    }

    private class Request implements IRequest {
        String method;
        String path;
        String version;
        final Map<String, String> headers = new HashMap<>();

        @Override
        public String getMethod() {
            return method;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public String getHeader(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        @Override
        public byte[] readContent() throws IOException {
            String length = getHeader("Content-Length");
            // A missing Content-Length means an empty body. A body over limit_post_length is left
            // unread on the connection, and null is returned.
            int n = length == null ? 0 : Integer.parseInt(length.trim());
            if (n > server.limit_post_length) {
                return null;
            }
            byte[] body = new byte[n];
            int off = 0;
            // Loops because a read may return fewer bytes than asked for.
            while (off < n) {
                int r = in.read(body, off, n - off);
                if (r < 0) {
                    throw new IOException("connection closed in the body");
                }
                off += r;
            }
            return body;
        }
    }

    private class Response implements IResponse {
        boolean started = false;

        @Override
        public void start(int status, String reason, String contentType, long contentLength) throws IOException {
            started = true;
            // Without a length, the client can find the body's end only when the connection
            // closes, so keep-alive is dropped before the Connection header is written.
            if (contentLength < 0) {
                keepAlive = false;
            }
            StringBuilder head = new StringBuilder();
            head.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
            head.append("Server: ewrs\r\n");
            head.append("Content-Type: ").append(contentType).append("\r\n");
            if (contentLength >= 0) {
                head.append("Content-Length: ").append(contentLength).append("\r\n");
            }
            head.append("Connection: ").append(keepAlive ? "keep-alive" : "close").append("\r\n\r\n");
            // The head goes into the output stream only; send, a flushing write, writeInt or
            // endRequest puts it on the wire.
            out.write(head.toString().getBytes("ISO-8859-1"));
        }

        @Override
        public boolean isStarted() {
            return started;
        }

        @Override
        public HttpSession getSession() {
            return HttpSession.this;
        }

        @Override
        public void send(int status, String reason, String contentType, byte[] body) throws IOException {
            // The body's length becomes Content-Length, so an answer sent this way keeps the
            // connection when keep-alive allows it.
            start(status, reason, contentType, body.length);
            out.write(body);
            out.flush();
        }
    }
}
