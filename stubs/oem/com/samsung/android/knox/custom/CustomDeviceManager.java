/*
 * Stand-in for com.samsung.android.knox.custom.CustomDeviceManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.custom;

import standin.oem.SimulatedDevice;

public class CustomDeviceManager {
    private static final String KEY = "CustomDeviceManager";

    public CustomDeviceManager() {
    }

    public static com.samsung.android.knox.custom.CustomDeviceManager getInstance() {
        SimulatedDevice.require("samsung");
        return new CustomDeviceManager();
    }

    public com.samsung.android.knox.dex.DexManager getDexManager() {
        return SimulatedDevice.shared(com.samsung.android.knox.dex.DexManager.class);
    }

    public com.samsung.android.knox.custom.SystemManager getSystemManager() {
        return SimulatedDevice.shared(com.samsung.android.knox.custom.SystemManager.class);
    }
}
