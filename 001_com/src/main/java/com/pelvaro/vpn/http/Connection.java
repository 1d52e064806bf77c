package com.pelvaro.vpn.http;

import android.content.Context;

import org.apache.http.HttpHost;

import java.io.IOException;

import javax.net.SocketFactory;

/**
 * One connection to the gateway. processRequest sends a request and reads the response head;
 * when the request has an event handler the body goes to it, otherwise the connection goes on to
 * carry tunnel data through sendData and receiveData. Subclasses open the socket (plain or TLS).
 */
public abstract class Connection {
    protected final Context mContext;
    protected final HttpHost mHost;
    protected final boolean mPersistent;
    protected final SocketFactory socketFactory;
    protected AndroidHttpClientConnection mHttpClientConnection;
    private final Headers mHeaders = new Headers();
    private int mTimeout;

    protected Connection(Context context, HttpHost host, boolean persistent, SocketFactory factory) {
        mContext = context;
        mHost = host;
        mPersistent = persistent;
        socketFactory = factory;
    }

    abstract AndroidHttpClientConnection openConnection(Request req) throws IOException;

    abstract void closeConnection() throws IOException;

    abstract String getScheme();

    /**
     * Opens the socket for req unless one is open.
     *
     * @return whether a connection is open
     */
    public synchronized boolean openHttpConnection(Request req) throws IOException {
        if (mHttpClientConnection == null || !mHttpClientConnection.isOpen()) {
            mHttpClientConnection = openConnection(req);
        }
        return mHttpClientConnection != null && mHttpClientConnection.isOpen();
    }

    /**
     * @param timeout the read timeout in ms for the next request; 0 keeps the socket's own
     */
    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * Sends req and reads the response head.
     *
     * @return the response status
     */
    public int processRequest(Request req) throws IOException {
        openHttpConnection(req);
        AndroidHttpClientConnection conn = mHttpClientConnection;
        if (mTimeout > 0) {
            conn.setSocketTimeout(mTimeout);
        }
        HttpHost host = req.getHost();
        String hostHeader = host.getHostName();
        int port = host.getPort();
        if (port > 0 && port != ("https".equals(getScheme()) ? 443 : 80)) {
            hostHeader = hostHeader + ":" + port;
        }
        conn.sendRequestHeader(req.mMethod, req.mPath, hostHeader, req.mHeaders);
        if (req.mBody != null) {
            conn.sendRequestBody(req.mBody, req.mBodyLength);
        }
        conn.flush();
        int status = conn.receiveResponseHeader(mHeaders);
        if (status == 200 && req.getEventHandler() != null) {
            conn.receiveResponseEntity(mHeaders.getContentLength(), req.getEventHandler());
        }
        // Tunnel data waits without a time limit once the tunnel is open.
        conn.setSocketTimeout(0);
        return status;
    }

    public void sendData(byte[] data, int offset, int length) throws IOException {
        AndroidHttpClientConnection conn = mHttpClientConnection;
        if (conn == null) {
            throw new IOException("Not connected");
        }
        conn.getOutputStream().write(data, offset, length);
        conn.getOutputStream().flush();
    }

    public int receiveData(byte[] buffer, int offset, int size) throws IOException {
        AndroidHttpClientConnection conn = mHttpClientConnection;
        if (conn == null) {
            throw new IOException("Not connected");
        }
        return conn.getInputStream().read(buffer, offset, size);
    }

    public void cancel() throws IOException {
        closeConnection();
    }

    public Headers getHeaders() {
        return mHeaders;
    }
}
