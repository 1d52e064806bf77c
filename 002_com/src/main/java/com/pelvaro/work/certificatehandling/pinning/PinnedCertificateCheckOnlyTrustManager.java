package com.pelvaro.work.certificatehandling.pinning;

import com.pelvaro.sdk.ssl.X509ExtendedTrustManager;
import com.pelvaro.sdk.ssl.androidnative.CitrixSSLSocket;
import com.pelvaro.work.log.Logger;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * This implementation checks if the certificate used during the request is the one that was pinned.
 * It will use the default trust manager to check server trusted.
 */
public class PinnedCertificateCheckOnlyTrustManager extends X509ExtendedTrustManager {

    private static final Logger logger = Logger.getLogger(FirstSeenCertificatePinningManager.class);

    private X509TrustManager m_standardTrustManager;

    /**
     * Constructor
     */
    public PinnedCertificateCheckOnlyTrustManager() {
        super();
        // Initialize the default trust manager
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory use the platform's default set of trusted
            // CAs.
            tmf.init((KeyStore) null);
            // Only the first trust manager is kept, and the cast expects it to be an
            // X509TrustManager. If either exception is caught, the field stays null.
            m_standardTrustManager = (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException e) {
            logger.e("Failed to get default trust manager. No such algorithm", e);
        } catch (KeyStoreException e) {
            logger.e("Failed to get default trust manager. Keystore exception", e);
        }
    }

    // X509ExtendedTrustManager method
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // If the default trust manager could not be built, the handshake fails here instead of
        // skipping the standard check.
        if (m_standardTrustManager == null) {
            throw new CertificateException("Default trust manager is not available");
        }
        // Standard chain validation runs first, so an untrusted chain is rejected before any pin
        // comparison.
        m_standardTrustManager.checkServerTrusted(chain, authType);
        String host;

        // First attempt to use the new API
        if (socket instanceof CitrixSSLSocket) {
            host = ((CitrixSSLSocket) socket).getPeerCommonName();
        }
        // Use the old method to get the server - network connection usually uses IP address
        else {
            logger.w("The socket passed in is not CitrixSSLSocket. USe old API to get host.");
            // For a socket opened by IP address, getHostName may do a reverse lookup. The name it
            // returns can differ from the peer common name that the other branch uses for the same
            // server.
            host = socket.getInetAddress().getHostName();
        }
        // The pin check receives whatever host string either branch produced.
        FirstSeenCertificatePinningManager.getInstance().validateWithPinnedCertificate(host, chain);
    }

    // javax.net.ssl.X509TrustManager methods

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
        m_standardTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }
}
