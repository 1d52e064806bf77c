package com.pelvaro.MAM.Android.AuthSSO.proxy;

import android.util.Base64;

import com.pelvaro.MAM.Android.AuthSSO.pkop.MITMLogger;

import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;

public class FirstSeenCertificatePinningManager
{
    private static final String TAG = "MDX-MITM-CertPinMgr";
    private static MITMLogger logger = MITMLogger.getLogger();

    private static FirstSeenCertificatePinningManager s_instance;

    private boolean mIsPinningRequired;

    /**
     * The key which we use to access/store the server certificate pin map from the AG
     */
    public static final String SERVER_CERT_PINNING_KEY = "serverCertPinningKey";

    /*
    * A lock for accessing the cache
    * */
    private Object cacheLock = new Object();

    /** Cache the pinned public keys */
    private HashMap<String, ArrayList<String>> mPinnedPublicKeys;

    private FirstSeenCertificatePinningManager()
    {
        mIsPinningRequired = true;
        mPinnedPublicKeys = new HashMap<String, ArrayList<String>>();
    }

    public static FirstSeenCertificatePinningManager getInstance()
    {
        synchronized (FirstSeenCertificatePinningManager.class)
        {
            if (null == s_instance)
            {
                s_instance = new FirstSeenCertificatePinningManager();
            }
        }

        return s_instance;
    }

    public void initialize(HashMap<String, ArrayList<String>> pinnedPublicKeys, boolean pinningRequired)
    {
        logger.i(
                TAG,
                "Pinned certificate check "
                        + (pinningRequired ? "" : "NOT")
                        + " required.");

        mIsPinningRequired = pinningRequired;

        if (null != mPinnedPublicKeys)
        {
            this.clearAllPinnedCertificates();
        }
        if (null != pinnedPublicKeys && null != mPinnedPublicKeys)
        {
        	logger.i(TAG, "Adding pinned public keys.");
            for (String hostname : pinnedPublicKeys.keySet())
            {
                ArrayList<String> keys = pinnedPublicKeys.get(hostname);
                for (String key : keys)
                {
                    logger.v(TAG, "Pinned key: " + hostname + " --> " + key);
                }
            }
            synchronized (cacheLock)
            {
                this.mPinnedPublicKeys.putAll(pinnedPublicKeys);
            }
        }
    }

    /**
     * Validate the public key of the first certificate in the chain against the pinned public keys.
     *
     * @param hostname
     * @param certChain
     * @throws CertificateException
     */
    public void validateWithPinnedCertificate(String hostname, Certificate[] certChain) throws CertificateException
    {
        if (mIsPinningRequired)
        {
            PublicKey publicKey = certChain[0].getPublicKey();
            byte[] publicKeyEncoded = publicKey.getEncoded();
            if (null != publicKeyEncoded)
            {
                validateWithPinnedPublicKey(hostname, publicKeyEncoded);
                logger.i(TAG, "Successfully validated server public key.");
            }
            else
            {
                logger.e(TAG, "Failed to get encoded public key.");
                throw new CertificateException();
            }
        }
    }

    /**
     * Check whether the certificate exist in the pinned Keys cache.
     *
     * @param entry
     * @param host
     * @throws CertificateException
     *             if unable to find the certificate for the host.
     */
    private boolean checkPinnedCert(String entry, String host) throws CertificateException
    {
        ArrayList<String> values = this.mPinnedPublicKeys.get(entry);
        boolean foundPinnedCert = false;

        if (null == values)
        {
            logger.e(TAG, String.format("No pinned certificate found for %s", host));
            throw new CertificateException();
        }
        else
        {
            for (String value : values)
            {
                if (value.equals(host))
                {
                    logger.i(TAG, "Found the cert matching with hostname : " + host);
                    return true;
                }
            }
            for (String value : values)
            {
                if (value.charAt(0) == '*')
                {
                    // This is a CN that contains the wildcard character '*'
                    String domain = value.substring(value.indexOf('.')
                                                    + 1).toLowerCase();
                    if (host.endsWith(domain))
                    {
                        // Found an entry for this hostname
                        // Let's add it into cache for next time for easy access.
                        values.add(host);
                        this.mPinnedPublicKeys.put(entry, values);
                        foundPinnedCert = true;
                        logger.i(TAG, "Pinned cert found for domain contains CN : " + value + "for hostname :" + host);
                        break;
                    }
                }
            }
        }
        if (!foundPinnedCert)
        {
            logger.i(TAG, "did not get any pinned cert for : " + host);
            throw new CertificateException();
        }
        return foundPinnedCert;
    }

    /**
     * Validate the certificate by looking for an public key pin that matches the certificate.
     *
     * @param hostname
     * @param publicKeyEncoded
     * @throws CertificateException
     */
    private void validateWithPinnedPublicKey(String hostname, byte[] publicKeyEncoded)
                                                                                      throws CertificateException
    {
        hostname = this.normalizeHostName(hostname);

        synchronized (cacheLock)
        {
            checkPinnedCert(Base64.encodeToString(publicKeyEncoded, Base64.DEFAULT), hostname);
        }
    }

    /**
     * We use some hostnames as hashkeys in our map. The hostname can have mixed and lower
     * case. To prevent the hash to be created differently for mixed hostname, we convert
     * the hostname to lowercase only.
     *
     * @param hostname
     * @return
     */
    private String normalizeHostName(String hostname)
    {
        return hostname.toLowerCase();
    }

    /**
     * Clear out all values for the pinned public keys.
     */
    public void clearAllPinnedCertificates()
    {
        synchronized (this.cacheLock)
        {
        	mPinnedPublicKeys.clear();
        }
    }
}
