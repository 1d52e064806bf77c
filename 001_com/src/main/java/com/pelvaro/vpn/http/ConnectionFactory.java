package com.pelvaro.vpn.http;

import android.content.Context;

import org.apache.http.HttpHost;

public class ConnectionFactory {

    /**
     * Factory method for creating a new Connection.
     *
     * @param context The VPN applcation context
     * @param host Host IP and port #
     * @param proxyhost  Proxy Host IP and port #
     * @param pooled True if this connection is going to be put in the pool
     * @return an HttpConnection for "http", otherwise an HttpsConnection
     */
    public Connection getConnection(Context context, HttpHost host, HttpHost proxyhost,
                                    boolean pooled) {
        if (host.getSchemeName().equals("http")) {
            return new HttpConnection(context, host, pooled, ProtectedSocketFactory.getInstance());
        } else {
            return new HttpsConnection(context, host, proxyhost, pooled,
                    ProtectedClientCertSSLSocketFactory.getInstance());
        }
    }
}
