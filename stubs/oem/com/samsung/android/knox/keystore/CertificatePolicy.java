/*
 * Stand-in for com.samsung.android.knox.keystore.CertificatePolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.keystore;

import standin.oem.SimulatedDevice;

public class CertificatePolicy {
    private static final String KEY = "CertificatePolicy";

    public CertificatePolicy() {
    }

    public boolean enableOcspCheck(String arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "enableOcspCheck", arg0, arg1);
    }

    public boolean enableRevocationCheck(String arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "enableRevocationCheck", arg0, arg1);
    }

    public boolean isRevocationCheckEnabled(String arg0) {
        return SimulatedDevice.query(KEY, "isRevocationCheckEnabled", false, arg0);
    }
}
