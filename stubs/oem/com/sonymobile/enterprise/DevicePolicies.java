/*
 * Stand-in for com.sonymobile.enterprise.DevicePolicies (the Sony enterprise SDK, which no package registry
 * serves). The app only looks this class up and reads which of its methods exist to tell the SDK's level;
 * like the SDK, it is found on a Sony device only (standin.oem.SimulatedDevice).
 */
package com.sonymobile.enterprise;

import android.content.ComponentName;

import standin.oem.SimulatedDevice;

public class DevicePolicies {
    private static final String KEY = "DevicePolicies";

    static {
        SimulatedDevice.systemClass("sony", "com/sonymobile/enterprise/DevicePolicies");
    }

    public boolean setLocalDesktopSyncDisabled(ComponentName admin, boolean disabled) {
        return SimulatedDevice.record(KEY, "setLocalDesktopSyncDisabled", disabled);
    }

    public boolean setBrowserDisabled(ComponentName admin, boolean disabled) {
        return SimulatedDevice.record(KEY, "setBrowserDisabled", disabled);
    }

    public boolean setDataRoamingDisabled(ComponentName admin, boolean disabled) {
        return SimulatedDevice.record(KEY, "setDataRoamingDisabled", disabled);
    }

    public boolean setUsbMassStorageDisabled(ComponentName admin, boolean disabled) {
        return SimulatedDevice.record(KEY, "setUsbMassStorageDisabled", disabled);
    }
}
