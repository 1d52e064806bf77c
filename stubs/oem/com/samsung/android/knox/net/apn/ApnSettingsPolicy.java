/*
 * Stand-in for com.samsung.android.knox.net.apn.ApnSettingsPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.net.apn;

import java.util.List;
import standin.oem.SimulatedDevice;

public class ApnSettingsPolicy {
    private static final String KEY = "ApnSettingsPolicy";

    public ApnSettingsPolicy() {
    }

    public long createApnSettings(com.samsung.android.knox.net.apn.ApnSettings arg0) {
        SimulatedDevice.record(KEY, "createApnSettings", arg0);
        return SimulatedDevice.nextId();
    }

    public List<com.samsung.android.knox.net.apn.ApnSettings> getApnList() {
        return SimulatedDevice.query(KEY, "getApnList", new java.util.ArrayList<>());
    }

    public com.samsung.android.knox.net.apn.ApnSettings getApnSettings(long arg0) {
        return new com.samsung.android.knox.net.apn.ApnSettings();
    }

    public boolean updateApnSettings(com.samsung.android.knox.net.apn.ApnSettings arg0) {
        return SimulatedDevice.record(KEY, "updateApnSettings", arg0);
    }
}
