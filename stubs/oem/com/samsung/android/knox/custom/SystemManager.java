/*
 * Stand-in for com.samsung.android.knox.custom.SystemManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.custom;

import standin.oem.SimulatedDevice;

public class SystemManager {
    private static final String KEY = "SystemManager";

    public SystemManager() {
    }

    public int powerOff() {
        SimulatedDevice.record(KEY, "powerOff");
        return 0;
    }
}
