/*
 * Stand-in for com.samsung.android.knox.multiuser.MultiUserManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.multiuser;

import standin.oem.SimulatedDevice;

public class MultiUserManager {
    private static final String KEY = "MultiUserManager";

    public MultiUserManager() {
    }

    public boolean allowMultipleUsers(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowMultipleUsers", arg0);
    }
}
