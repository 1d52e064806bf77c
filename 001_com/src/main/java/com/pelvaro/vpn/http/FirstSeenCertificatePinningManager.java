package com.pelvaro.vpn.http;

import android.util.Base64;

import com.pelvaro.vpn.log.VpnLogger;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirstSeenCertificatePinningManager {

    public static final String SERVER_CERT_PINNING_KEY = "serverCertPinningKey";
    private static FirstSeenCertificatePinningManager s_instance;
    private static final VpnLogger m_logger = VpnLogger.getLogger("HTTP");

    private HashMap<String, ArrayList<String>> mPinnedPublicKeys;
    private boolean mIsPinningRequired;

    private Object cacheLock = new Object();

    private FirstSeenCertificatePinningManager() {
        mIsPinningRequired = false;
        mPinnedPublicKeys = new HashMap<String, ArrayList<String>>();
    }

    public static FirstSeenCertificatePinningManager getInstance() {
        if (s_instance == null) {
            synchronized (FirstSeenCertificatePinningManager.class) {
                if (s_instance == null) {
                    s_instance = new FirstSeenCertificatePinningManager();
                }
            }
        }
        return s_instance;
    }

    /**
     * Method to initialize the certificate pinning manager with the certificate pinning data
     * obtained from the server.
     * @param publicKeys A map containing public key to hostnames mapping
     * @param isPinningRequired Determines if certificates pinning check is required.
     */
    public void initialize(Map<String, ArrayList<String>> publicKeys, boolean isPinningRequired) {
        m_logger.i("Pinned certificate check " +
                (isPinningRequired==true ? "" : "NOT") + " required.");

        this.mIsPinningRequired = isPinningRequired;

        if (this.mPinnedPublicKeys != null) {
            clearAllPinnedCertificates();
        }

        if (publicKeys != null) {
            m_logger.i("Adding pinned public keys.");
            synchronized(cacheLock) {
                this.mPinnedPublicKeys.putAll(publicKeys);
            }
        }
    }

		/**
		 * Checks if the pinned public key is valid for the given hostname. On a domain match,
		 * the hostname is added to the cache against the pinned public key.
		 * @param pkStr The public key string
		 * @param hostName The hostname
		 * @return <code>True</code> if the given hostname is a match for the given public key
		 * @throws CertificateException If no pinned entry matches the hostname
		 *
		 */
 	private boolean checkPinnedCert(String pkStr, String hostName)
            throws CertificateException{

        // Check if map contains host name for this public key
        ArrayList<String> allHostsForPK = mPinnedPublicKeys.get(pkStr);
        if (allHostsForPK == null) {
            m_logger.e(String.format("No pinned certificate found for %s", hostName));
            throw new CertificateException();
        }

        boolean retVal = false;
        for (String host: allHostsForPK) {
            if (host.equals(hostName)) {
                return true;
            }
        }

        // Single-level wildcard matching.
        boolean wcMatch = false;
        String strWithDom = "";
        String domainName = "";
        Iterator<String> iter = allHostsForPK.iterator();
        while (iter.hasNext()) {
            strWithDom = iter.next();
            if (strWithDom.charAt(0) == '*') {
                domainName = strWithDom.substring(strWithDom.indexOf('.') + 1);
            } else {
                domainName = strWithDom;
            }
            String domainSuffix = domainName.toLowerCase();
            if (hostName.equals(domainSuffix) || hostName.endsWith("." + domainSuffix)) {
                wcMatch = true;
                break;
            }
        }

        if (wcMatch) { // Found match.
            retVal = true;
            allHostsForPK.add(hostName);
            mPinnedPublicKeys.put(pkStr, allHostsForPK);
        } else{
            m_logger.e("Did not get any pinned cert for : " + hostName);
            throw new CertificateException();
        }

        return retVal;
    }

    /**
     * Validate the peer hostname against the pinned certificate.
     * @param hostName The peer hostname
     * @param certChain The peer certificate chain
     * @throws CertificateException In case there was a mismatch
     */
    public void validateWithPinnedCertificate(String hostName, Certificate[] certChain)
            throws CertificateException {

        if (mIsPinningRequired) {
            // Using first certificate from the chain.
            byte[] serverPK = certChain[0].getPublicKey().getEncoded();
            if (serverPK == null) {
                m_logger.e("Failed to get encoded public key.");
                throw new CertificateException();
            }
            validateWithPinnedPublicKey(hostName, serverPK);
            m_logger.i("Successfully validated server public key.");
        }
    }

    /**
     * Validate the server public key against the pinned public key.
     * @param rawHostName The server hostname
     * @param serverPK The server public key
     * @throws CertificateException In case there was a mismatch
     */
    private void validateWithPinnedPublicKey(String rawHostName, byte[] serverPK) throws
            CertificateException {

        String hostName = normalizeHostName(rawHostName);

        // Convert server public key to a base64 string.
        String ServerPKEncoded = Base64.encodeToString(serverPK, 0);
        synchronized(cacheLock) {
            checkPinnedCert(ServerPKEncoded, hostName);
        }
    }

    private String normalizeHostName(String rawHostName) {
        return rawHostName.toLowerCase();
    }

    public void clearAllPinnedCertificates() {
        synchronized(cacheLock) {
            this.mPinnedPublicKeys.clear();
        }
    }
}
