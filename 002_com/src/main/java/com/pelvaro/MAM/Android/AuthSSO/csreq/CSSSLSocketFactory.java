package com.pelvaro.MAM.Android.AuthSSO.csreq;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.pelvaro.work.util.httputilities.HttpClientSocketFactory;

/**
 * The HTTP client's TLS sockets for the gateway requests of the rewrite mode: the client
 * certificate comes from the given key managers, the server's chain is judged by the given trust
 * managers.
 */
public class CSSSLSocketFactory extends HttpClientSocketFactory {

    public CSSSLSocketFactory(KeyManager[] keyManagers, TrustManager[] trustManagers) throws IOException {
        super(context(keyManagers, trustManagers));
    }

    private static SSLContext context(KeyManager[] keyManagers, TrustManager[] trustManagers) throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(keyManagers, trustManagers, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("No TLS context for the gateway", e);
        }
    }
}
