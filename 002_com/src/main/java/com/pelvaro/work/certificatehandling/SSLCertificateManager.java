package com.pelvaro.work.certificatehandling;

import android.net.http.SslCertificate;

import com.pelvaro.viewcertificate.SslCertificateComparision;
import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.enums.AsyncTaskStatus;

import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * This class manages the certificates accepted by the user for the particular
 * session. Acts as a transient cache for the session.
 *
 */
public class SSLCertificateManager {

    /**
     * Created on the first getInstance call. The accepted-certificate list lives only as long as
     * this instance.
     */
    private static SSLCertificateManager m_instance;
    
    //Below list gets cleared when the application is cleared. 
    private ArrayList<SslCertificate> m_UserAcceptedCertList = new ArrayList<SslCertificate>();
    
    private SSLCertificateManager() {
    
    }

    
    /*
     * Private method to remove the cached cert if the certs are not valid
     */
    private boolean removeCertFromCacheIfInvalid (int index, int sslError) {
    	// A cached certificate whose current error is expired, not-yet-valid or invalid is
    	// evicted, so an earlier acceptance stops counting once the certificate is no longer
    	// valid.
    	if(index != -1 && false == CertificateUtility.isValidCertificate(sslError)) {
    		m_UserAcceptedCertList.remove(index);
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns whether given SslCertificate is present in the cache.
     * @param cert
     * @param sslError SSL certificate error
     * @return true if SslCertificate is present already in the cache.false otherwise.
     */
    public boolean isCertPresent(SslCertificate cert, int sslError) {
    	int index = -1;
    	boolean bIsCertPresent = false;
        // Matching uses SslCertificateComparision.certificateEquals, and only the first match is
        // considered.
        for (int i = 0, size = m_UserAcceptedCertList.size(); i < size; i++) {

            if (SslCertificateComparision.certificateEquals(m_UserAcceptedCertList.get(i), cert)) {
                bIsCertPresent = true;
                index = i;
                
                break;
            }
        }
        
        if(bIsCertPresent && removeCertFromCacheIfInvalid(index, sslError) == true) {
            bIsCertPresent = false;
        }
        return bIsCertPresent;
    }
    /**
     * Determines whether certificate is accepted and gets user/previous session
     * accepted certificate and adds it to this cached in memory manager object,
     * Call this api always on a background thread.
     *
     * @param cert
     *            as SslCertificate
     * @param sslError SSL certificate error
     */
    public boolean isCertificateAccepted(SslCertificate cert, int sslError) throws DeliveryServicesException {
        // The cache lookup runs first and may evict an entry. If the trust manager cannot be built
        // or does not allow accepting untrusted certificates, this throws even for a cached
        // certificate. Only certificates confirmed by checkSSLAccepted are added to the cache.
        boolean isAccepted = false;
        boolean isPresentInCaches = isCertPresent(cert, sslError);

        AcceptUserSelectedCertsFtuTrustManager certsTrustManager = null;
        try {
            certsTrustManager = new AcceptUserSelectedCertsFtuTrustManager();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        } catch (KeyStoreException e1) {
            e1.printStackTrace();
        }
        if (certsTrustManager != null && certsTrustManager.isUntrustedCertAcceptAllowed()) {
            if (isPresentInCaches) {
                isAccepted = true;
            }
            else if (certsTrustManager.checkSSLAccepted(cert)) {
                isAccepted = true;
                addAcceptedCertificate(cert);
            }
        }
        else {
            throw new DeliveryServicesException(
                    AsyncTaskStatus.StatusErrorUntrustedCertAcceptNotAllowed);
        }

        return isAccepted;
    }
    
    /**
     * Method to add accepted SslCertificate to the in memory cache.
     */
    public void addAcceptedCertificate(SslCertificate cert) {
        // Added without a duplicate check.
        m_UserAcceptedCertList.add(cert);
    }

    /**
     * To retrieve the instance of SSLCertificateManager
     */
    public static SSLCertificateManager getInstance() {
        if (m_instance == null)
            m_instance = new SSLCertificateManager();
        return m_instance;
    }
}
