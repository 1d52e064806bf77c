/*
 * Stand-in for com.samsung.android.knox.deviceinfo.DeviceInventory (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.deviceinfo;

import standin.oem.SimulatedDevice;

public class DeviceInventory {
    private static final String KEY = "DeviceInventory";

    public DeviceInventory() {
    }

    public String getSalesCode() {
        return SimulatedDevice.query(KEY, "getSalesCode", null);
    }

    public String getSerialNumber() {
        return SimulatedDevice.query(KEY, "getSerialNumber", null);
    }

    public long getTotalCapacityExternal() {
        return SimulatedDevice.query(KEY, "getTotalCapacityExternal", 0);
    }
}
