/*
 * Stand-in for com.samsung.android.knox.keystore.CertificateInfo (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.keystore;

import standin.oem.SimulatedDevice;

public class CertificateInfo {
    private static final String KEY = "CertificateInfo";

    public CertificateInfo() {
    }

    public String getAlias() {
        return SimulatedDevice.query(KEY, "getAlias", null);
    }
}
