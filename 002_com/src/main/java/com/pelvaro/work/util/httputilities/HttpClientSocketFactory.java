package com.pelvaro.work.util.httputilities;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * The https socket factory of the app's Apache HTTP clients: TLS over the given trust manager,
 * and over the given key manager (a client certificate) while setUseClientCert(true).
 * It implements the socket factory interface rather than extending the library's SSLSocketFactory,
 * whose constructors differ between the platform's copy of the HTTP client and the served one.
 */
public class HttpClientSocketFactory implements LayeredSocketFactory {
    private final X509TrustManager m_trustManager;
    private final SwitchableKeyManager m_keyManager;
    private final javax.net.ssl.SSLSocketFactory m_factory;
    private X509HostnameVerifier m_hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    public HttpClientSocketFactory(KeyManager keyManager, X509TrustManager trustManager) {
        this(new SwitchableKeyManager(keyManager), trustManager);
    }

    /** Takes the first of each array; a null or empty array means none. */
    public HttpClientSocketFactory(KeyManager[] keyManagers, X509TrustManager[] trustManagers) {
        this(keyManagers != null && keyManagers.length > 0 ? keyManagers[0] : null,
                trustManagers != null && trustManagers.length > 0 ? trustManagers[0] : null);
    }

    private HttpClientSocketFactory(SwitchableKeyManager keyManager, X509TrustManager trustManager) {
        m_factory = createContext(keyManager, trustManager).getSocketFactory();
        m_keyManager = keyManager;
        m_trustManager = trustManager;
    }

    /** Sockets of the given context, whose key managers always answer. */
    protected HttpClientSocketFactory(SSLContext context) {
        m_factory = context.getSocketFactory();
        m_keyManager = null;
        m_trustManager = null;
    }

    private static SSLContext createContext(SwitchableKeyManager keyManager, X509TrustManager trustManager) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(new KeyManager[] { keyManager },
                    trustManager != null ? new TrustManager[] { trustManager } : null, null);
            return context;
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new IllegalStateException("TLS context could not be set up", e);
        }
    }

    /** The check of the server's host name against its certificate. */
    public void setHostNameVerifier(X509HostnameVerifier hostnameVerifier) {
        m_hostnameVerifier = hostnameVerifier;
    }

    /** A plain socket: connectSocket layers TLS over it for the host it connects to. */
    @Override
    public Socket createSocket() throws IOException {
        return new Socket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort,
            HttpParams params) throws IOException {
        Socket plain = (sock != null) ? sock : createSocket();
        if (localAddress != null || localPort > 0) {
            plain.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
        }
        plain.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
        plain.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        // the TLS socket is made for the host, as the SDK's sockets learn their peer's name
        return createSocket(plain, host, port, true);
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) m_factory.createSocket(socket, host, port, autoClose);
        m_hostnameVerifier.verify(host, sslSocket);
        return sslSocket;
    }

    /** Whether the key manager answers the server's request for a client certificate. */
    public void setUseClientCert(boolean useClientCert) {
        m_keyManager.m_enabled = useClientCert;
    }

    /** The trust managers that check the server's certificate; null when none was given. */
    public X509TrustManager[] getTrustManager() {
        return m_trustManager == null ? null : new X509TrustManager[] { m_trustManager };
    }

    /** Offers the wrapped key manager's client certificate only while enabled. */
    private static class SwitchableKeyManager implements X509KeyManager {
        private final X509KeyManager m_delegate;
        volatile boolean m_enabled;

        SwitchableKeyManager(KeyManager keyManager) {
            m_delegate = keyManager instanceof X509KeyManager ? (X509KeyManager) keyManager : null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return (m_enabled && m_delegate != null) ? m_delegate.chooseClientAlias(keyType, issuers, socket) : null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return (m_enabled && m_delegate != null) ? m_delegate.getClientAliases(keyType, issuers) : null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return m_delegate != null ? m_delegate.getCertificateChain(alias) : null;
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return m_delegate != null ? m_delegate.getPrivateKey(alias) : null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }
    }
}
