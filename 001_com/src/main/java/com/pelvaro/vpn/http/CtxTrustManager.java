/*
 * Checks server certificate chains by trying the platform's default trust managers first and then
 * a caller-supplied set of user-accepted trust managers. A chain passes as soon as any one manager
 * in either array accepts it. Both arrays are fixed when the object is built.
 */
package com.pelvaro.vpn.http;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CtxTrustManager implements X509TrustManager {
	TrustManager[] mTrustmanagers;
	private TrustManager[] mUserAcceptedCerts;

	public CtxTrustManager(TrustManager[] UserAcceptedCerts) throws NoSuchAlgorithmException,
            KeyStoreException
    {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        KeyStore ks = null; // use system keystore
        // A null KeyStore makes the factory load the system's default trust store.
        tmf.init(ks);
        mTrustmanagers = tmf.getTrustManagers();
        this.mUserAcceptedCerts = UserAcceptedCerts;

    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException {

        boolean trusted = false;

        // Try for device keystore trust
        for (TrustManager tm : mTrustmanagers) {
            try {
                ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                trusted = true;
                break;
            } catch (Exception e) {
            }
        }

        if(!trusted){
            // Try for user accepted certs trust
            for (TrustManager tm : mUserAcceptedCerts) {
                try {
                    ((X509TrustManager) tm).checkServerTrusted(chain, authType);
                    trusted = true;
                    break;
                } catch (Exception e) {
                }
            }
        }

        if(!trusted)
        {
            // Reached only when no manager in either array accepted the chain; the separate
            // rejection reasons are not carried into this exception.
            throw new CertificateException();
        }

    }

	@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

}
