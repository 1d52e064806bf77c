/*
 * Builds an X509TrustManager that sends server certificate checks for one host and port to a
 * ServerCertValidator. The hostname, port and validator are checked eagerly and then captured by
 * an anonymous trust manager. Its socket-aware overload passes the hostname and the live socket to
 * the validator. The plain overload passes the hostname and the port.
 */
package com.pelvaro.auth.impl;

import android.text.TextUtils;

import com.pelvaro.auth.ServerCertValidator;
import com.pelvaro.sdk.ssl.X509ExtendedTrustManager;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class HttpObjectBuilder {

    /**
     * Each bad argument fails with a RuntimeException before any trust manager exists; a port of 0
     * or -1, for instance, is rejected.
     */
    public static X509TrustManager createTrustManager(final ServerCertValidator serverCertValidator, final String hostname, final int port) {
        if (TextUtils.isEmpty(hostname)) {
            throw new RuntimeException("X509TrustManager.createTrustManager called with empty hostname");
        }
        if (port <= 0) {
            throw new RuntimeException("X509TrustManager.createTrustManager called with invalid port");
        }
        if (serverCertValidator == null) {
            throw new RuntimeException("X509TrustManager.createTrustManager called with null serverCertValidator");
        }

        return new X509ExtendedTrustManager() {

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType,
                                           final Socket socket) throws CertificateException {
                // The socket overload hands the validator the socket instead of the captured port.
                serverCertValidator.validate(hostname, chain, authType, socket);
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain,
                                           final String authType) throws CertificateException {
                // Used when no socket is available, so the captured port identifies the endpoint
                // alongside the hostname.
                serverCertValidator.validate(hostname, port, chain, authType);
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] chain,
                                           final String authType) throws CertificateException {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

        };

    }
}
