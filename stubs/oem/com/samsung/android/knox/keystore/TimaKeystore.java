/*
 * Stand-in for com.samsung.android.knox.keystore.TimaKeystore (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.keystore;

import standin.oem.SimulatedDevice;

public class TimaKeystore {
    private static final String KEY = "TimaKeystore";

    public TimaKeystore() {
    }

    public boolean enableTimaKeystore(boolean arg0) {
        return SimulatedDevice.record(KEY, "enableTimaKeystore", arg0);
    }

    public boolean isTimaKeystoreEnabled() {
        return SimulatedDevice.query(KEY, "isTimaKeystoreEnabled", false);
    }
}
