/*
 * Stand-in for com.samsung.android.knox.AppIdentity (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox;

import standin.oem.SimulatedDevice;

public class AppIdentity {
    private static final String KEY = "AppIdentity";

    public AppIdentity() {
    }

    public void setPackageName(String arg0) {
        SimulatedDevice.record(KEY, "setPackageName", arg0);
    }
}
