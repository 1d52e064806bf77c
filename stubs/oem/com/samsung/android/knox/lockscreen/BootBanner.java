/*
 * Stand-in for com.samsung.android.knox.lockscreen.BootBanner (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.lockscreen;

import standin.oem.SimulatedDevice;

public class BootBanner {
    private static final String KEY = "BootBanner";

    public BootBanner() {
    }

    public boolean enableRebootBanner(boolean arg0) {
        return SimulatedDevice.record(KEY, "enableRebootBanner", arg0);
    }
}
