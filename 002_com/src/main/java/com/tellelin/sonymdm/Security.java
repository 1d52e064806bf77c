/*
 * Installs client identity credentials from PKCS#12 data through the Sony enterprise Configuration
 * API, then records the certificate in CertificateInventory. The inventory entry stores a Base64
 * SHA-1 digest of the signing certificate taken from the store, keyed by service name and
 * certificate name.
 */
package com.tellelin.sonymdm;

import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.sonymobile.enterprise.Configuration;
import com.tellelin.android.util.Base64;
import com.tellelin.certificate.Cert;
import com.tellelin.certificate.CertificateInventory;
import com.tellelin.certificate.CertificateInventoryEntry;
import com.tellelin.configuration.AdminFunction;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Software property configurator.
 */
public class Security {
    static Logger logger = Logger.getLogger("sonymdm.Security");

    /**
     * Installs identity credentials from passed PKCS#12 store to the device.
     */
    public static void   installPkcs12(Context aContext, String aName, byte[] aKeyCert, String aPassword ,String aServiceName) throws Exception{
        Configuration c = new Configuration(aContext);
        ComponentName componentName = new ComponentName(aContext, AdminFunction.class);
        // Any non-zero result is treated as a failure and its code is put into the exception
        // message.
        int res = c.installCertFromPkcs12(componentName, aKeyCert, aName, aPassword, 2);

        if(res != 0) {
            throw new Exception("Failed to install client certificate. Reason: " + res);
        }

        // The inventory is updated only after the install reports success.
        addCertToInventory(aContext, aServiceName, aName, aKeyCert, aPassword);
    }

    public static void addCertToInventory(Context aContext, String aServiceName, String aName, byte[] aKeyCert, String aPassword) {
        logger.d("serviceName : " + aServiceName + " certName : " + aName);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");

            // The signing certificate is read from the PKCS#12 data using the same password that
            // was used for the install.
            byte[] signCert =  Cert.getCertSignEncod(aKeyCert,aPassword);
            // Without a signing certificate no entry is added, but the certificate installed
            // earlier stays on the device.
            if (signCert == null) {
                logger.e("No signing certificate found in PKCS#12 for " + aName);
                return;
            }
            logger.d("signCert " + signCert.length);
            byte[] hash = digest.digest(signCert);
            CertificateInventoryEntry entry = new CertificateInventoryEntry(aServiceName, aName, Base64.encodeBytes(hash));
            CertificateInventory.add(aContext,entry);
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable the error is only logged and the caller still sees the
            // install as successful.
            logger.e("",e);
        }
    }
}
