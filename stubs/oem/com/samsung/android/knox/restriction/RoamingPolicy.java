/*
 * Stand-in for com.samsung.android.knox.restriction.RoamingPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.restriction;

import standin.oem.SimulatedDevice;

public class RoamingPolicy {
    private static final String KEY = "RoamingPolicy";

    public RoamingPolicy() {
    }

    /**
     * Reads back only what setRoamingData recorded, false before that, not the device's real
     * roaming setting as Knox does.
     */
    public boolean isRoamingDataEnabled() {
        return SimulatedDevice.query(KEY, "isRoamingDataEnabled", false);
    }

    public boolean isRoamingPushEnabled() {
        return SimulatedDevice.query(KEY, "isRoamingPushEnabled", false);
    }

    public boolean isRoamingSyncEnabled() {
        return SimulatedDevice.query(KEY, "isRoamingSyncEnabled", false);
    }

    public boolean isRoamingVoiceCallsEnabled() {
        return SimulatedDevice.query(KEY, "isRoamingVoiceCallsEnabled", false);
    }

    public void setRoamingData(boolean arg0) {
        SimulatedDevice.record(KEY, "setRoamingData", arg0);
    }

    public void setRoamingPush(boolean arg0) {
        SimulatedDevice.record(KEY, "setRoamingPush", arg0);
    }

    public void setRoamingSync(boolean arg0) {
        SimulatedDevice.record(KEY, "setRoamingSync", arg0);
    }

    public void setRoamingVoiceCalls(boolean arg0) {
        SimulatedDevice.record(KEY, "setRoamingVoiceCalls", arg0);
    }
}
