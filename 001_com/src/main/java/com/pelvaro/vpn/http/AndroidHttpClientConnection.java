/*
 * Writes request heads and bodies through a buffered socket output and parses response heads and
 * bodies from the socket's plain input stream. bind must run first, since every other method uses
 * the socket and streams it sets. A request reaches the socket only on flush; the response is then
 * read with receiveResponseHeader, optionally followed by receiveResponseEntity, after which
 * getInputStream and getOutputStream expose those same streams for raw data.
 */
package com.pelvaro.vpn.http;

import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An HTTP/1.1 client connection on a bound socket. The response head is read a byte at a time,
 * so nothing after it is buffered here: after a tunnel request the socket's streams carry the
 * tunnel's bytes.
 */
public class AndroidHttpClientConnection {
    private Socket mSocket;
    private InputStream mIn;
    private OutputStream mOut;
    private HttpContext mHttpContext;
    private volatile boolean mOpen;

    public void bind(Socket socket, HttpParams params) throws IOException {
        mSocket = socket;
        // The size comes from the params, 8192 when unset, and sizes only the output buffer; the
        // input stream is used as the socket gives it.
        int bufferSize = params.getIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
        mIn = socket.getInputStream();
        mOut = new BufferedOutputStream(socket.getOutputStream(), bufferSize);
        mOpen = true;
    }

    public void setHttpContext(HttpContext context) {
        mHttpContext = context;
    }

    public HttpContext getHttpContext() {
        return mHttpContext;
    }

    public void setSocketTimeout(int timeout) throws IOException {
        mSocket.setSoTimeout(timeout);
    }

    public boolean isOpen() {
        // Before bind mOpen is false, so the unset socket is never consulted; after bind a socket
        // closed elsewhere also counts as not open.
        return mOpen && !mSocket.isClosed();
    }

    public void close() throws IOException {
        mOpen = false;
        mSocket.close();
    }

    public void sendRequestHeader(String method, String path, String host, Map<String, String> headers)
            throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(' ').append(path).append(" HTTP/1.1\r\n");
        sb.append("Host: ").append(host).append("\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Entries with a null value are skipped; a Host entry in headers is sent in
                // addition to the Host line written above.
                if (e.getValue() != null) {
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
                }
            }
        }
        sb.append("\r\n");
        mOut.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    public void sendRequestBody(byte[] body, int length) throws IOException {
        // Writes into the output buffer only; nothing reaches the socket until flush or until the
        // buffer fills.
        mOut.write(body, 0, length);
    }

    public void flush() throws IOException {
        mOut.flush();
    }

    /**
     * Reads the status line and the headers into headers.
     *
     * @return the status code
     */
    public int receiveResponseHeader(Headers headers) throws IOException {
        headers.clear();
        String status = readLine();
        // Blank lines before the status line are skipped.
        while (status.isEmpty()) {
            status = readLine();
        }
        // For example "HTTP/1.1 200 Connection established" splits into three parts and gives code
        // 200; two spaces between version and code leave an empty second part, which fails to
        // parse and is rejected.
        String[] parts = status.split(" ");
        if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
            throw new IOException("Bad status line: " + status);
        }
        int code;
        try {
            code = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            throw new IOException("Bad status line: " + status);
        }
        String line;
        // Headers run until the first empty line; a line without a colon, or starting with one, is
        // dropped, and a repeated name keeps its last value because Headers.set replaces.
        while (!(line = readLine()).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.set(line.substring(0, colon), line.substring(colon + 1));
            }
        }
        return code;
    }

    /**
     * Reads the body (length bytes, or to the end of the stream when length is negative) into
     * the handler.
     */
    public void receiveResponseEntity(long length, EventHandler handler) throws IOException {
        byte[] buf = new byte[8192];
        long left = length;
        // A negative length reads until end of stream; otherwise exactly length bytes, e.g. 10000
        // is read as at most 8192 and then at most 1808.
        while (length < 0 || left > 0) {
            int want = length < 0 ? buf.length : (int) Math.min(buf.length, left);
            int n = mIn.read(buf, 0, want);
            if (n < 0) {
                if (length < 0) {
                    break;
                }
                throw new EOFException("Response body ended early");
            }
            // The same buffer is reused on each pass, so the handler must copy the bytes before
            // returning.
            handler.data(buf, n);
            left -= n;
        }
        // Reached only when the body completed; an early end or a read error throws and skips
        // endData.
        handler.endData();
    }

    public InputStream getInputStream() {
        return mIn;
    }

    public OutputStream getOutputStream() {
        return mOut;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int c;
        // Reads byte by byte up to LF and drops every CR, including ones inside the line; end of
        // stream before LF throws even if some bytes were read.
        while ((c = mIn.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("Connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
