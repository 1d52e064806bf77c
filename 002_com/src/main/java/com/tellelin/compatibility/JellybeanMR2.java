/*
 * Static helpers that write enterprise Wi-Fi settings (identity, anonymous identity, password, EAP
 * and phase-2 methods, subject match, CA certificate and client key entry) onto the
 * enterpriseConfig of a WifiConfiguration. Each helper changes only the given configuration and
 * returns nothing, so the caller must fill every needed field before the configuration is used.
 */
package com.tellelin.compatibility;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * This utility class is used to insulate implementations and dependencies on android APIs which
 * are not available in current target, to maintain minimum compatibility. For instance using
 * methods and classes only which in Jellybean MR2 or Higher API
 */
public class JellybeanMR2 {

    /**
     * Dereferences wifiConfig.enterpriseConfig directly, so both must be non-null, as with every
     * setter here.
     */
    public static void setAnonymousIdentity(WifiConfiguration wifiConfig, String anonymousIdentity) {
        wifiConfig.enterpriseConfig.setAnonymousIdentity(anonymousIdentity);
    }

    /**
     * Only PEAP, TLS and TTLS are applied. Any other EAP value, such as PWD, silently leaves the
     * current method in place.
     */
    public static void setEapMethod(WifiConfiguration wifiConfig, int eapMethod) {
        if (eapMethod == WifiEnterpriseConfig.Eap.PEAP) {
            wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
        }
        if (eapMethod == WifiEnterpriseConfig.Eap.TLS) {
            wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
        }
        if (eapMethod == WifiEnterpriseConfig.Eap.TTLS) {
            wifiConfig.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
        }
    }

    public static void setIdentity(WifiConfiguration wifiConfig, String identity) {
        wifiConfig.enterpriseConfig.setIdentity(identity);
    }

    public static void setPassword(WifiConfiguration wifiConfig, String password) {
        wifiConfig.enterpriseConfig.setPassword(password);
    }

    /**
     * Applies GTC, MSCHAP, MSCHAPV2, PAP or NONE. Any other value leaves the existing phase-2
     * method unchanged, with no error.
     */
    public static void setPhase2Method(WifiConfiguration wifiConfig, int phase2Method) {
        if (phase2Method == WifiEnterpriseConfig.Phase2.GTC) {
            wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
        }
        if (phase2Method == WifiEnterpriseConfig.Phase2.MSCHAP) {
            wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
        }
        if (phase2Method == WifiEnterpriseConfig.Phase2.MSCHAPV2) {
            wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
        }
        if (phase2Method == WifiEnterpriseConfig.Phase2.PAP) {
            wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
        }
        if (phase2Method == WifiEnterpriseConfig.Phase2.NONE) {
            wifiConfig.enterpriseConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
        }
    }

    public static void setSubjectMatch(WifiConfiguration wifiConfig, String subjectMatch) {
        wifiConfig.enterpriseConfig.setSubjectMatch(subjectMatch);
    }

    public static void setCaCertificate(WifiConfiguration wifiConfig, X509Certificate certificate) {
        wifiConfig.enterpriseConfig.setCaCertificate(certificate);
    }

    /**
     * The private key and the client certificate are set together as one entry.
     */
    public static void setClientKeyEntry(WifiConfiguration wifiConfig, PrivateKey privateKey,
            X509Certificate clientCertificate)
    {
        wifiConfig.enterpriseConfig.setClientKeyEntry(privateKey, clientCertificate);
    }
}
