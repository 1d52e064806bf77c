/*
 * Stand-in for com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;
import standin.oem.SimulatedDevice;

public class DeviceSecurityPolicy {
    private static final String KEY = "DeviceSecurityPolicy";

    public DeviceSecurityPolicy() {
    }

    public boolean isExternalStorageEncrypted() {
        return SimulatedDevice.query(KEY, "isExternalStorageEncrypted", false);
    }

    public boolean isInternalStorageEncrypted() {
        return SimulatedDevice.query(KEY, "isInternalStorageEncrypted", false);
    }

    public void setExternalStorageEncryption(boolean arg0) {
        SimulatedDevice.record(KEY, "setExternalStorageEncryption", arg0);
    }

    public void setInternalStorageEncryption(boolean arg0) {
        SimulatedDevice.record(KEY, "setInternalStorageEncryption", arg0);
    }

    /**
     * Only records the call; unlike the SDK, it neither starts nor demands encryption on the
     * device.
     */
    public void setRequireDeviceEncryption(ComponentName arg0, boolean arg1) {
        SimulatedDevice.record(KEY, "setRequireDeviceEncryption", arg0, arg1);
    }

    public void setRequireStorageCardEncryption(ComponentName arg0, boolean arg1) {
        SimulatedDevice.record(KEY, "setRequireStorageCardEncryption", arg0, arg1);
    }
}
