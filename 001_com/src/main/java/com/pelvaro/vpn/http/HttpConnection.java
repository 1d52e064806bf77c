/*
 * Opens plain sockets through the given socket factory for Connection, wraps each in an
 * AndroidHttpClientConnection with an 8 KB output buffer, and closes the current one when asked.
 */
package com.pelvaro.vpn.http;

import android.content.Context;

import org.apache.http.HttpHost;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;

import java.io.IOException;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * A plain-HTTP connection to the gateway.
 */
public class HttpConnection extends Connection {
    static final int SOCKET_TIMEOUT = 30000;

    HttpConnection(Context context, HttpHost host, boolean persistent, SocketFactory factory) {
        super(context, host, persistent, factory);
    }

    @Override
    AndroidHttpClientConnection openConnection(Request req) throws IOException {
        HttpHost host = req.getHost();
        // The port falls back to 80 when the host gives none (getPort is then -1) or gives zero;
        // the 30 s read timeout holds until processRequest changes it.
        Socket sock = socketFactory.createSocket(host.getHostName(), host.getPort() > 0 ? host.getPort() : 80);
        sock.setSoTimeout(SOCKET_TIMEOUT);
        AndroidHttpClientConnection conn = new AndroidHttpClientConnection();
        BasicHttpParams params = new BasicHttpParams();
        params.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8192);
        conn.bind(sock, params);
        return conn;
    }

    @Override
    void closeConnection() throws IOException {
        // Closing only an open connection makes repeated cancel calls do nothing.
        if (mHttpClientConnection != null && mHttpClientConnection.isOpen()) {
            mHttpClientConnection.close();
        }
    }

    @Override
    String getScheme() {
        return "http";
    }
}
