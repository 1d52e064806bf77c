/*
 * Stand-in for the JSSE provider of the absent native TLS SDK ("fullsslsdk"). The real provider serves
 * SSLContext and socket factories from the native library. This one serves SSLContext "TLS": its client
 * socket factory is the SDK's own (CitrixSSLSocketFactory, over the native library's stand-in) holding
 * the key and trust managers the context was given, as the app's command channel expects. The SDK has
 * no server side: server sockets and engines of such a context come from the platform's provider.
 * Every other TLS lookup falls through to the platform's javax.net.ssl provider.
 */
package com.pelvaro.sdk.ssl.androidnative;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

public class CitrixJSSEProvider extends Provider
{
    private static final long serialVersionUID = 1L;

    public CitrixJSSEProvider()
    {
        super("CitrixJSSE", 1.0, "Stand-in JSSE provider: the TLS SDK's client sockets, the platform's server side");
        put("SSLContext.TLS", TlsContext.class.getName());
    }

    /** A TLS context whose client sockets are the SDK's; the server side is the platform's. */
    public static final class TlsContext extends SSLContextSpi
    {
        private CitrixSSLSocketFactory factory;
        private SSLContext platform;

        @Override
        protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException
        {
            factory = new CitrixSSLSocketFactory();
            try {
                // TLS 1.0 to 1.2, as the SDK's shared factory
                factory.setProtocolVersion(14);
            } catch (com.pelvaro.sdk.ssl.CitrixSSLException e) {
                throw new KeyManagementException(e);
            }
            for (KeyManager k : (km == null) ? new KeyManager[0] : km) {
                if (k instanceof X509KeyManager) {
                    factory.addKeyManager(k);
                }
            }
            for (TrustManager t : (tm == null) ? new TrustManager[0] : tm) {
                if (t instanceof X509TrustManager) {
                    factory.addTrustManager((X509TrustManager) t);
                }
            }
            try {
                platform = SSLContext.getInstance("TLS", platformProvider());
            } catch (NoSuchAlgorithmException e) {
                throw new KeyManagementException(e);
            }
            platform.init(km, tm, sr);
        }

        private static Provider platformProvider() throws NoSuchAlgorithmException
        {
            for (Provider p : Security.getProviders("SSLContext.TLS")) {
                if (!(p instanceof CitrixJSSEProvider)) {
                    return p;
                }
            }
            throw new NoSuchAlgorithmException("no platform TLS provider");
        }

        @Override
        protected SSLSocketFactory engineGetSocketFactory()
        {
            return factory;
        }

        @Override
        protected SSLServerSocketFactory engineGetServerSocketFactory()
        {
            return platform.getServerSocketFactory();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine()
        {
            return platform.createSSLEngine();
        }

        @Override
        protected SSLEngine engineCreateSSLEngine(String host, int port)
        {
            return platform.createSSLEngine(host, port);
        }

        @Override
        protected SSLSessionContext engineGetServerSessionContext()
        {
            return platform.getServerSessionContext();
        }

        @Override
        protected SSLSessionContext engineGetClientSessionContext()
        {
            return platform.getClientSessionContext();
        }
    }
}
