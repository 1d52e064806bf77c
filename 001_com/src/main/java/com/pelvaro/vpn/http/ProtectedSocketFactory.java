/*
 * Creates sockets from a delegate factory, binds them, passes them through the VPN service's
 * protect step, and only then connects them, closing the socket on any failure. Before connecting,
 * the destination host name is set on the socket through reflection when the SSL SDK socket class
 * is present. Destinations with no resolved address are looked up by DNS, then matched against the
 * gateway name to use its IP, and otherwise left unresolved. Every createSocket overload goes
 * through createSocketImpl, and subclasses replace the delegate through getSocketFactory.
 */
package com.pelvaro.vpn.http;

import android.text.TextUtils;

import com.pelvaro.vpn.log.VpnLogger;
import com.pelvaro.vpn.service.CitrixVpnService;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public class ProtectedSocketFactory extends CtxSocketFactory {
    private static final String CITRIX_SSL_SOCKET = "com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocket";
    private static final VpnLogger m_logger = VpnLogger.getLogger("HTTP-SocketFactory");
    private final SocketFactory socketFactory;
    private static Class<?> citrixSSLSocketClass = null;
    private static Method setCommonNameMethod = null;
    static {
        try {
            citrixSSLSocketClass = Class.forName(CITRIX_SSL_SOCKET);
            setCommonNameMethod = citrixSSLSocketClass.getMethod("setCommonName", new Class[]{String.class});
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // Without the SSL SDK's socket there is no common name to set: setCommonName skips it.
            m_logger.w("setCommonName unavailable: " + e);
        }
    }

    private static CtxSocketFactory instance = null;

    /**
     * Returns true whenever it does not throw, even when the socket is not an SDK socket and
     * nothing is set; failures inside the reflected call are rethrown as RuntimeException.
     */
    public static boolean setCommonName(Object socket, String commonName) {
        if (setCommonNameMethod != null && citrixSSLSocketClass.isInstance(socket)) {
            try {
                setCommonNameMethod.invoke(socket, commonName);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Exception thrown invoking setCommonName", e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Exception thrown invoking setCommonName", e);
            }
        }
        return true;
    }

    protected ProtectedSocketFactory() {
        // The default factory gives plain sockets; the client-cert subclass overrides
        // getSocketFactory to supply TLS sockets.
        this.socketFactory = SocketFactory.getDefault();
    }

    protected SocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    /**
     * Builds one shared instance on first call under the class lock; the subclass keeps its own
     * separate static instance.
     */
    public static CtxSocketFactory getInstance() {
        synchronized (ProtectedSocketFactory.class) {

            if (instance == null) {
                instance = new ProtectedSocketFactory();
            } else {
                return instance;
            }
            return instance;
        }
    }

    private Socket createSocketImpl(InetSocketAddress destAddress, SocketAddress localAddress) throws IOException {
        // The socket is created unconnected so that bind and protect both happen before any
        // connection is made.
        Socket socket = this.getSocketFactory().createSocket();
        // A null localAddress makes the system pick an ephemeral port and a valid local address.
        socket.bind(localAddress);
        if (!protect(socket)) {
            socket.close();
            throw new IOException("Protect failed!");
        }

        // The no-argument createSocket gets back a bound, protected, unconnected socket for the
        // caller to connect.
        if (destAddress == null) {
            return socket;
        }

        m_logger.d("Protect succeeded, connecting to : " + destAddress);
        try {
            setCommonName(socket, destAddress.getHostName());

            // Unresolved destinations are resolved here, falling back to the gateway IP
            if (destAddress.getAddress() != null) {
                socket.connect(destAddress);
            } else {
                socket.connect(createInetSocketAddress(destAddress.getHostName(), destAddress.getPort()));
            }
            return socket;
        } catch (Exception e) {
            m_logger.e("Socket failed to connect!", e);
            socket.close();
            throw e;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return this.createSocketImpl(null, null);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        m_logger.d("Creating socket. Host : " + host + " dest port" + port);
        InetSocketAddress destAddress = new InetSocketAddress(host, port);
        return this.createSocketImpl(destAddress, null);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        m_logger.d("Creating socket. Host : " + address + " dest port" + port);
        // The address is turned back into its IP text, so the destination's host name, and the
        // common name set from it, is that IP string.
        InetSocketAddress destAddress = new InetSocketAddress(address.getHostAddress(), port);
        return this.createSocketImpl(destAddress, null);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress clientAddress, int clientPort) throws IOException {
        m_logger.d("Creating socket. Host : " + host + " host port " + port + " client address " + clientAddress + " client port" + clientPort);
        InetSocketAddress destAddress = new InetSocketAddress(host, port);
        // A null clientAddress gives the wildcard address, and clientPort 0 gives an ephemeral
        // port.
        InetSocketAddress sourceAddress = new InetSocketAddress(clientAddress, clientPort);
        return this.createSocketImpl(destAddress, sourceAddress);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress clientAddress, int clientPort) throws IOException {
        m_logger.d("Creating socket. Host : " + address.getHostAddress() + " host port " + port + " client address " + clientAddress + " client port" + clientPort);
        InetSocketAddress destAddress = new InetSocketAddress(address.getHostAddress(), port);
        InetSocketAddress sourceAddress = new InetSocketAddress(clientAddress, clientPort);
        return this.createSocketImpl(destAddress, sourceAddress);
    }

    InetSocketAddress createInetSocketAddress(String host, int port) {
        InetSocketAddress addr;
        try {
            addr = new InetSocketAddress(InetAddress.getByName(host), port);
        } catch (UnknownHostException e) {
            m_logger.d("Failed to resolve host: " + host);
            // If the host is the gateway, use the gateway IP; otherwise create an
            // unresolved InetSocketAddress.
            try {
                addr = createGatewayInetSocketAddress(host, port);
            } catch (UnknownHostException e1) {
                m_logger.d("Failed to resolve gateway.");
                addr = new InetSocketAddress(host, port);
            }
        }
        return addr;
    }

    InetSocketAddress createGatewayInetSocketAddress(String host, int port) throws UnknownHostException {
        final CitrixVpnService vpnService = CitrixVpnService.getInstance();
        // Only an exact, case-sensitive match with a non-empty gateway IP returns an address;
        // every other path throws so the caller falls back to an unresolved address.
        if (vpnService != null && !TextUtils.isEmpty(host) && host.equals(vpnService.getGatewayAddress())) {
            String gatewayIp = vpnService.getGatewayIp();
            if (!TextUtils.isEmpty(gatewayIp)) {
                return new InetSocketAddress(InetAddress.getByName(gatewayIp), port);
            }
        }
        throw new UnknownHostException();
    }
}
