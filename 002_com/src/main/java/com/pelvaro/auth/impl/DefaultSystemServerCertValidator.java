/*
 * Validates server certificate chains against the platform's default trust store, using one lazily
 * created shared instance. The private constructor initializes a TrustManagerFactory with the
 * default algorithm and a null KeyStore, then keeps the first trust manager it returns. Both
 * validate overloads pass only the chain and auth type to that manager's checkServerTrusted; host,
 * port and socket are accepted but not consulted.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.ServerCertValidator;

import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class DefaultSystemServerCertValidator implements ServerCertValidator
{
    /**
     * Created on the first getInstance call and reused after that; it stays null if construction
     * throws.
     */
    private static DefaultSystemServerCertValidator s_instance;

    private X509TrustManager m_standardTrustManager = null;

    private DefaultSystemServerCertValidator()
    {
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // A null KeyStore makes the factory fall back to the system's default trusted
            // certificates.
            tmf.init((KeyStore)null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            // The cast assumes the first manager is an X509TrustManager; a ClassCastException here
            // is caught below like any other failure.
            m_standardTrustManager = (X509TrustManager)trustManagers[0];
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Utils.amLog("DefaultServerCertValidator failed with exception %s", e.getMessage());

            // The failure is rethrown unchecked, so getInstance leaves s_instance null and a later
            // call tries construction again.
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so that concurrent first calls build only one instance.
     */
    public static synchronized DefaultSystemServerCertValidator getInstance()
    {
        if(s_instance == null)
        {
            s_instance = new DefaultSystemServerCertValidator();
        }

        return s_instance;
    }

    public void validate(String host, int port, X509Certificate[] chain, String authType)
                             throws CertificateException
    {
        // Throws CertificateException when the chain does not lead to a default trusted root for
        // the given auth type.
        m_standardTrustManager.checkServerTrusted(chain, authType);
    }

    public void validate(String host, X509Certificate[] certs, String authType, Socket socket)
                             throws CertificateException
    {
        m_standardTrustManager.checkServerTrusted(certs, authType);
    }
}
