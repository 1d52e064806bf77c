/*
 * Keeps a pin store that maps Base64-encoded server public keys to the host names allowed to
 * present them, and checks each TLS leaf certificate's public key against it. One instance is
 * created lazily. On creation it loads the map from secure storage, reading the older host-to-key
 * layout when no version is stored, and then builds a second host-to-key map for older clients.
 * Validation first asks CertPinningHelper, then the discovery pinning flag, and only then the map.
 * A wildcard or suffix match adds the exact host to the map and persists the result at once.
 */
package com.pelvaro.work.certificatehandling.pinning;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.certificatehandling.exceptions.CertificateMismatchException;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.autodiscovery.DiscoveryManager;
import com.tellelin.monitor.Monitor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Every public method that reads or changes the two maps takes cacheLock. The getters return the
 * live map objects rather than copies.
 */
public class FirstSeenCertificatePinningManager {

    private static final Logger logger = Logger.getLogger(FirstSeenCertificatePinningManager.class.getSimpleName());
    protected static final String ADS_KEY_FOUND_MSG = "ADS public key matches.";

    protected static final String ADS_SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1xuCpwEavtJYGhZALfj7lVP8BfPhYV50o/RmCG1irRMGiezmsPCB8FmyWMMERaLJ6v5BpmfDzTrkU+zjexyLCEEinHm+bG1nx7ymgaaOGSGZY2ge8FZpmthHbGuvEQ2siCdTga9V4rIc25JfNL1qpeljIGDm4uBupn8pBrHbciAyVV3HRK1XBmL6xJ7hm/5a7SetZB35IbawtBFMP/ZaoraGm2Du32ZvlnjerNxg+WgYirWY02lL38nPY57r97AFmQsRN8nYdHlZuOzELgLh0X5uQtc707pEf7fQJvs4CxK1Ui0q0wSJQmsvjO7MbZuexKFBF0IXmFeHp4tt7/MH1wIDAQAB";
    protected static final String ADS_SERVER_STG_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1xuCpwEavtJYGhZALfj7lVP8BfPhYV50o/RmCG1irRMGiezmsPCB8FmyWMMERaLJ6v5BpmfDzTrkU+zjexyLCEEinHm+bG1nx7ymgaaOGSGZY2ge8FZpmthHbGuvEQ2siCdTga9V4rIc25JfNL1qpeljIGDm4uBupn8pBrHbciAyVV3HRK1XBmL6xJ7hm/5a7SetZB35IbawtBFMP/ZaoraGm2Du32ZvlnjerNxg+WgYirWY02lL38nPY57r97AFmQsRN8nYdHlZuOzELgLh0X5uQtc707pEf7fQJvs4CxK1Ui0q0wSJQmsvjO7MbZuexKFBF0IXmFeHp4tt7/MH1wIDAQAB";
    protected static final String DISCOVERY_TEST_SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu5pwMQ3XMYz900rTZoEYrji18WLKNpgzbqCizfpDvg/CekvuZKQfoGNgxPuOBPcToI9vPHtpUtiYrym8lKKuYxtRhbZc0BOPkwaOHL1t89OpB5pVj9tL71iLg84K7SmqpaPxYujm6sbOjfisiwb7UCA7a6CRZMeEIFVMuuJaAj8W+39jIPoHUAAhj96eALKuqiZhlDC+HiV7zuOWxtCIcZD/cUB+/EpuFE1+ee9XX1q29ue3DHFz7k5IQLniLA2RgY4/Chgv+QtQIqfInWsZnque9qe1N6gsw20eXP30aNfLrRvB9Nj4T9FX68CD7pwhWJ0t3PeZXbENQjHCzMSsWQIDAQAB";
    protected static final String NEW_DISCOVERY_SERVER_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAntV6YGp0fQMp0GbCWGHrPuIXVzLJzWGm3BxjZjYFEKBZw/0ZQwKu/jORfTxsEGGC7AAUR9SpDQbu4Rq4S0MWhnWIjAf0RsfG54Zzw5b3kVjxqzsWG72wqidYuWEVVgVlU1C+n+rUi1N5bcuTFFofhrJbhTWhJ3zeEqVyEdkcPeXadgrDxhWc4gWbuejn66BKa82YuQSx0gfav3wyT6FHiwnnNXmn8lqvvCS0lWeBx3bvsigyTVqmgM3v3Zl2MdpjvKMPejKhojezOGij7Hc2smC9axgJNEpgVNUygGMrEarZvtT4Hy8wFdOutGqVzav+nbu3PzLaVbEAB3RlNyLlVQIDAQAB";

    private static final String HTTPS = "https://";
    private static final String DISCOVERY_API_ENDPOINT = "/discovery/api/j?";


    private static FirstSeenCertificatePinningManager s_instance;

    /**
     * Dirty flag for store(), which writes only while it is true and clears it only after both
     * writes succeed, so a failed write leaves it set.
     */
    private boolean mIsUpdated = false;
    /**
     * Guards mCertMap, mCertMapV1 and mIsUpdated, and is held across the check-then-store steps in
     * checkPinnedCert.
     */
    private final Object cacheLock = new Object();

    // Stores a map of certs(encoded public key) and a list of corresponding hostnames
    private Map<String, ArrayList<String>> mCertMap = new HashMap<>();
    // Backward compatible map of hostname to public key, handed to V1 clients.
    private Map<String, byte[]> mCertMapV1 = new HashMap<>();

    /**
     * Runs while s_instance is still null. It loads mCertMap from storage first, because
     * setCertInfoV1 derives its contents from that map.
     */
    private FirstSeenCertificatePinningManager() {
        readFromVault();
        synchronized (cacheLock) {
            setCertInfoV1(mCertMap);
        }
    }

    /**
     * The first caller pays for the storage read in the constructor, and later callers get that
     * same instance.
     */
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

    //Meant for updating the key-val pair that is provided as an input to V1 clients. Should update only the key to new val
    private void setCertInfoV1(final Map<String, ArrayList<String>> certMap) {
        if (certMap == null) return;

        if (mCertMapV1 != null) {
            mCertMapV1.clear();
        }

        try {
            if (s_instance == null) {
                logger.i("instance is null now.....");
            } else {
                logger.i("instance is not null now.....");
            }

            for (final String key : certMap.keySet()) {
                final ArrayList<String> list = new ArrayList<>(certMap.get(key));
                final byte[] keyByte = Base64.decode(key, Base64.DEFAULT);

                //check and update key inside the map, if only one pk is corresponding to a host (CN)
                final Iterator<String> hostIterator = list.iterator();
                while (hostIterator.hasNext()) {
                    final String singleHost = hostIterator.next();
                    logger.i("singleHost : " + singleHost);
                    byte[] oldPk = mCertMapV1.get(singleHost);
                    // A host already given a key earlier in this rebuild is dropped from the
                    // joined list, and keeps its earlier key, when that earlier key is absent from
                    // mCertMap and the current key is present in it.
                    if (oldPk != null && mCertMap.get(Base64.encodeToString(oldPk, Base64.DEFAULT)) == null && mCertMap.get(key) != null) {
                        logger.w("More than one public key with the same host mapping. Only sending new one to V1 clients.");
                        hostIterator.remove();
                    } else {
                        mCertMapV1.put(singleHost, keyByte);
                    }
                }//for list

                //check and update key inside the map, if more than one pk is pinned for the given host
                if (list.size() > 1) {
                    final String listAsString = TextUtils.join(",", list);
                    mCertMapV1.put(listAsString, keyByte);
                }//if list > 1
            }//for key
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Exception e) {
            logger.e("Got exception.... from setCertInfoV1 ", e);
            e.printStackTrace();
            throw e;
        }
    }//setCertInfoV1

    /**
     * The caller's map object becomes mCertMap itself. The V1 map is rebuilt only when the new map
     * differs, but the new map is always marked dirty and persisted.
     */
    public void setCertInfo(Map<String, ArrayList<String>> newCertMap) {
        synchronized (cacheLock) {
            if (mCertMap != null && !mCertMap.equals(newCertMap)) {
                setCertInfoV1(newCertMap);
            }
            mCertMap = newCertMap;
            mIsUpdated = true;
            store();
        }
    }

    /**
     * Only chain[0], the leaf, is checked, so an empty chain throws
     * ArrayIndexOutOfBoundsException. A key with no encoded form skips pinning without error.
     */
    public void validateWithPinnedCertificate(final String hostName, final Certificate[] chain) throws CertificateMismatchException {
        Logger.d("validateWithPinnedCertificate called for host:", hostName);
        final byte[] publicKey = chain[0].getPublicKey().getEncoded();
        if (publicKey == null) {
            logger.e("Failed to get encoded public key. Skip cert pinning check.");
            return;
        }

        validateWithPinnedPublicKey(hostName, publicKey);
    }

    /**
     * A match in CertPinningHelper accepts the host even when pinning is disabled. Otherwise a
     * mismatch surfaces as the exception from checkPinnedCert, and a true result only logs.
     */
    private void validateWithPinnedPublicKey(final String hostName, final byte[] publicKey) throws CertificateMismatchException {
        if (CertPinningHelper.validateWithPinnedPublicKeyWithADSvnNext(normalizeHostName(hostName), publicKey)) {
            return;
        }

        // Map lookup is an exact string match, so stored keys must use this same DEFAULT encoding,
        // including the line breaks it inserts.
        String encodedPublicKeyToString = Base64.encodeToString(publicKey, Base64.DEFAULT);

        if (!DiscoveryManager.getCertificatePinned(Monitor.getAppContext())) {
            logger.d("Certificate pinning is not enabled");
            return;
        }
        synchronized (cacheLock) {
            if (checkPinnedCert(encodedPublicKeyToString, normalizeHostName(hostName))) {
                logger.i("Public key matches for : " + hostName);
            }
        }
    }

    /**
     * Returns true on a match and otherwise throws; it never returns false. An unknown key, or one
     * whose hosts all fail to match, sends an analytics event and then throws.
     */
    private boolean checkPinnedCert(String encodePublicKey, final String hostName) throws CertificateMismatchException {
        ArrayList<String> list = mCertMap.get(encodePublicKey);

        // The first pass looks for an exact host. Only this pass writes mCertMapV1, so a host
        // learned by the second pass reaches the V1 map on its next validation.
        if (list != null) {
            //Check if there is a perfect match of hostname with any of the Strings in the list
            Iterator<String> iter = list.iterator();
            String str = null;
            while (iter.hasNext()) {
                str = iter.next();
                if (str.equals(hostName)) {
                    logger.i("Found the cert matching with hostname : " + hostName);
                    //Only qualified matches are being updated to the DEPRECATED map for backward compatibility
                    // for V1 Android and iOS clients.
                    mCertMapV1.put(str, Base64.decode(encodePublicKey, Base64.DEFAULT));
                    return true;
                }
            }

            //Check to see if the hostname contains any of the Strings from the list pulled from the pinnedCertMap
            iter = list.iterator();
            while (iter.hasNext()) {
                str = iter.next();

                String partialDomainString = str;

                // A leading '*' is cut through the first '.', so "*.Example.COM" becomes
                // "Example.COM", then "example.com" after lowercasing, which "mail.example.com"
                // ends with. An entry with no '.' matches only as a bare "*". An entry such as
                // "*abc" is skipped.
                if (partialDomainString.charAt(0) == '*') {
                    int index = str.indexOf('.');
                    if (index + 1 == 0) {
                        // A CN of just * accepts the hostname.
                        if (str.equalsIgnoreCase("*")) {
                            // The list is changed while its iterator is open. This is harmless
                            // only because the method returns right after.
                            list.add(hostName);
                            mCertMap.put(encodePublicKey, list);
                            logger.i("Pinned cert found for domain contains CN : " + str + ", for hostname :" + hostName);
                            // Store it immediately.
                            mIsUpdated = true;
                            store();
                            return true;
                        } else {
                            continue;
                        }
                    } else {
                        //There should always be a . before the actual domain string starts
                        partialDomainString = str.substring(index + 1);
                    }
                }
                if (hostName.endsWith(partialDomainString.toLowerCase())) {
                    //The hostname is contained within the obtained list. Add the hostname on as a match
                    // so that it matches exactly next time.
                    list.add(hostName);
                    mCertMap.put(encodePublicKey, list);
                    logger.i("Pinned cert found for domain contains CN : " + str + ", for hostname :" + hostName);
                    // Store it immediately.
                    mIsUpdated = true;
                    store();
                    return true;
                }
            }
        }

        // If we get here, then we we did not find a match in the entire map for this hostname.
        // We should therefore consider its cert as unpinned and throw the exception.
        logger.e("did not get any pinned cert for : " + hostName);
        AnalyticsHelper.sendCustomEvent("Enrollment", "CertPinning", "PinnedCertificateMismatch");
        throw new CertificateMismatchException();
    }

    /**
     * Uses the default locale's lowercasing, and every lookup and stored host goes through it.
     */
    private String normalizeHostName(final String hostName) {
        return hostName.toLowerCase();
    }

    /**
     * Deletes only the vault copy of the key map. The direct-boot preference copy, the stored
     * version and mCertMapV1 are left unchanged.
     */
    public void clearAllPinnedCertificates() {
        synchronized (cacheLock) {
            if (mCertMap != null) {
                mCertMap.clear();
            }
            GenericSecretVault.deleteItem(Monitor.getAppContext(), "serverCertPinningKey");
        }
    }

    /**
     * A non-empty map is returned as the live mCertMap, and an empty one as a fresh empty map.
     */
    public Map<String, ArrayList<String>> getPinnedKeysPKToArrayList() {
        logger.i("getPinnedKeysPKToArrayList()");
        final Map<String, ArrayList<String>> result = new HashMap<>();
        synchronized (cacheLock) {
            if (!mCertMap.isEmpty()) {
                return mCertMap;
            }

        }
        return result;
    }
    /**
     * Every call records the V1 API analytics event, even when the map is empty.
     */
    public Map<String, byte[]> getPinnedKeys() {
        logger.i("getPinnedKeys");
        AnalyticsHelper.sendCustomEvent("Enrollment", "CertPinning", "CertificatePinningV1APIUsed");
        synchronized (cacheLock) {
            return mCertMapV1;
        }
    }

    /**
     * Writes the whole key-to-hosts map with Java serialization to both the vault and the
     * direct-boot preferences, each with version "2". That way readFromVault finds the list layout
     * whichever store it reads after boot.
     */
    private void store() {
        synchronized (cacheLock) {
            if (!mIsUpdated) return;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream os;

            try {
                os = new ObjectOutputStream(bos);
                os.writeObject(mCertMap);
                byte[] bytes = bos.toByteArray();

                GenericSecretVault.setValue(Monitor.getAppContext(), "serverCertPinningKey", bytes);
                GenericSecretVault.setStringValue(Monitor.getAppContext(), "serverCertPinningVersion", "2");

                SharedPreferences prefs = Utils.getDirectbootSharedPref();
                Utils.putLargeByte(prefs,  "serverCertPinningKey", bytes);
                Utils.putString(prefs,  "serverCertPinningVersion", "2", true);
                mIsUpdated = false;

            } catch (IOException e) {
                logger.e("Exception while storing certs :" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Reads the older host-to-key-bytes layout and inverts it, so {"a.com":K, "b.com":K} becomes
     * {enc(K): ["a.com","b.com"]}. Nothing is written back, so the version stays absent until the
     * next store().
     */
    private void readFromVaultV1() {
        ObjectInputStream ois;
        HashMap<String, byte[]> tempCertMap = null;
        try {
            // Reset first so that a failed read leaves an empty map rather than partial data.
            mCertMap = new HashMap<>();
            // get the certificates from the vault.
            byte[] certMapBytes = null;
            if (WorkUtils.isDirectBoot(Monitor.getAppContext())) {
                SharedPreferences prefs = Utils.getDirectbootSharedPref();
                certMapBytes = Utils.getLargeByte(prefs, "serverCertPinningKey", null);
            } else {
                certMapBytes = GenericSecretVault.getValue(Monitor.getAppContext(), "serverCertPinningKey");
            }
            if (certMapBytes != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(certMapBytes);
                ois = new ObjectInputStream(bais);
                tempCertMap = (HashMap<String, byte[]>)ois.readObject();
                for (Map.Entry<String, byte[]> entry : tempCertMap.entrySet()) {
                    final String q = Base64.encodeToString(entry.getValue(), Base64.DEFAULT);
                    if (mCertMap.containsKey(q)) {
                        ArrayList<String> thisKeyList = mCertMap.get(q);
                        thisKeyList.add(entry.getKey());
                        mCertMap.put(q, thisKeyList);
                    } else {
                        ArrayList<String> newKeyList = new ArrayList<>();
                        newKeyList.add(entry.getKey());
                        mCertMap.put(q, newKeyList);
                    }
                }

                ois.close();
            }//certMapBytes.

        } catch (StreamCorruptedException e) {
            logger.e("StreamCorruptedException (V1) : " + e.getLocalizedMessage());
        } catch (IOException e) {
            logger.e("IOException: (V1) : " + e.getLocalizedMessage());
        } catch (ClassNotFoundException e) {
            logger.e("ClassNotFoundException (V1) : " + e.getLocalizedMessage());
        }
    }//readFromVaultV1

    /**
     * Chooses the preference copy in direct-boot mode and the vault otherwise. No stored bytes
     * leaves an empty map, and bytes without a version go to the V1 reader. A
     * ClassNotFoundException retries as V1, while other read errors only log and leave the map
     * empty.
     */
    private void readFromVault() {
        ObjectInputStream ois;

        try {
            mCertMap = new HashMap<>();
            // get the certificates from the vault.
            byte[] certMapBytes = null;
            String version = null;
            if (WorkUtils.isDirectBoot(Monitor.getAppContext())) {
                SharedPreferences prefs = Utils.getDirectbootSharedPref();
                certMapBytes = Utils.getLargeByte(prefs, "serverCertPinningKey", null);
                version =  Utils.getString(prefs, "serverCertPinningVersion", null, true);
            } else {
                certMapBytes = GenericSecretVault.getValue(Monitor.getAppContext(), "serverCertPinningKey");
                version = GenericSecretVault.getStringValue(Monitor.getAppContext(), "serverCertPinningVersion");
            }

            if (certMapBytes != null) {
                if (version == null) {
                    logger.d("readFromVault,still at v1");
                    readFromVaultV1();
                    return;
                }

                ByteArrayInputStream bais = new ByteArrayInputStream(certMapBytes);
                ois = new ObjectInputStream(bais);
                mCertMap = (HashMap<String, ArrayList<String>>) ois.readObject();
                ois.close();
            }
        } catch (StreamCorruptedException e) {
            logger.e("StreamCorruptedException: ", e);
        } catch (IOException e) {
            logger.e("IOException: ", e);
        } catch (ClassNotFoundException e) {
            logger.e("ClassNotFoundException: ", e);
            readFromVaultV1();
        }
    }//readFromVault.
}
