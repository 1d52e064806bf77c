/*
 * Stand-in for com.samsung.android.knox.nfc.NfcPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.nfc;

import standin.oem.SimulatedDevice;

public class NfcPolicy {
    private static final String KEY = "NfcPolicy";

    public NfcPolicy() {
    }

    public boolean allowNFCStateChange(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowNFCStateChange", arg0);
    }
}
