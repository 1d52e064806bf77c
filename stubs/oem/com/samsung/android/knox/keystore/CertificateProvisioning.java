/*
 * Stand-in for com.samsung.android.knox.keystore.CertificateProvisioning (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.keystore;

import java.util.List;
import standin.oem.SimulatedDevice;

public class CertificateProvisioning {
    private static final String KEY = "CertificateProvisioning";

    public CertificateProvisioning() {
    }

    public boolean deleteCertificateFromKeystore(com.samsung.android.knox.keystore.CertificateInfo arg0, int arg1) {
        return SimulatedDevice.record(KEY, "deleteCertificateFromKeystore", arg0, arg1);
    }

    public List<com.samsung.android.knox.keystore.CertificateInfo> getCertificatesFromKeystore(int arg0) {
        return SimulatedDevice.query(KEY, "getCertificatesFromKeystore", new java.util.ArrayList<>(), arg0);
    }

    public int getCredentialStorageStatus() {
        return SimulatedDevice.query(KEY, "getCredentialStorageStatus", 0);
    }

    /**
     * Writes no certificate to any keystore; it only records the call, whose boolean comes from
     * the simulated device.
     */
    public boolean installCertificateToKeystore(String arg0, byte[] arg1, String arg2, String arg3, int arg4) {
        return SimulatedDevice.record(KEY, "installCertificateToKeystore", arg0, arg1, arg2, arg3, arg4);
    }

    public void resetCredentialStorage() {
        SimulatedDevice.record(KEY, "resetCredentialStorage");
    }

    public boolean unlockCredentialStorage(String arg0) {
        return SimulatedDevice.record(KEY, "unlockCredentialStorage", arg0);
    }
}
