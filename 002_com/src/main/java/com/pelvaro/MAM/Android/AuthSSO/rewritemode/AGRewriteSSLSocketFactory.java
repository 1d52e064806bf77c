/*
 * Sends every socket to the gateway of the current ConnectionParameters, whatever host and port
 * the caller names. The gateway is looked up again on each call, so a changed gateway applies to
 * the next socket. The InetAddress overloads pass the host name on to the string overloads. The
 * layered overload and the cipher-suite queries rely on the wrapped factory being an
 * SSLSocketFactory.
 */
package com.pelvaro.MAM.Android.AuthSSO.rewritemode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;

/**
 * Sockets of the secure-browse (AG) mode: whatever host the app asked for, the connection goes to
 * the gateway of the current ConnectionParameters, through the given TLS factory; the request is
 * rewritten to the gateway's form by AGRequestFactory.
 */
public class AGRewriteSSLSocketFactory extends SSLSocketFactory {
    private final SocketFactory factory;

    public AGRewriteSSLSocketFactory(SocketFactory factory) {
        this.factory = factory;
    }

    /**
     * Throws instead of returning null, so no socket is opened while there are no parameters or no
     * gateway host.
     */
    private static HttpHost gateway() throws IOException {
        ConnectionParameters params = ConnectionParameters.getInstance();
        if (params == null || params.getHost() == null)
            throw new IOException("No gateway to connect to");
        return params.getHost();
    }

    /**
     * HttpHost reports -1 when no port was given: a gateway gw is reached at gw:443, while gw:8443
     * keeps 8443.
     */
    private static int port(HttpHost gateway) {
        return gateway.getPort() == -1 ? 443 : gateway.getPort();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        HttpHost gateway = gateway();
        return factory.createSocket(gateway.getHostName(), port(gateway));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        HttpHost gateway = gateway();
        return factory.createSocket(gateway.getHostName(), port(gateway), localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return createSocket(host.getHostName(), port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(address.getHostName(), port, localAddress, localPort);
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        HttpHost gateway = gateway();
        // The cast throws ClassCastException when the wrapped factory is a plain SocketFactory.
        return ((SSLSocketFactory) factory).createSocket(s, gateway.getHostName(), port(gateway), autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // A plain SocketFactory has no cipher suites to report, so both queries give empty arrays.
        return factory instanceof SSLSocketFactory ? ((SSLSocketFactory) factory).getDefaultCipherSuites() : new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory instanceof SSLSocketFactory ? ((SSLSocketFactory) factory).getSupportedCipherSuites() : new String[0];
    }
}
