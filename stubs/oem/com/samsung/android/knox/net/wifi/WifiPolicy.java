/*
 * Stand-in for com.samsung.android.knox.net.wifi.WifiPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.net.wifi;

import standin.oem.SimulatedDevice;

public class WifiPolicy {
    private static final String KEY = "WifiPolicy";

    public WifiPolicy() {
    }

    public boolean setAllowUserPolicyChanges(boolean arg0) {
        return SimulatedDevice.record(KEY, "setAllowUserPolicyChanges", arg0);
    }

    public boolean setWifiStateChangeAllowed(boolean arg0) {
        return SimulatedDevice.record(KEY, "setWifiStateChangeAllowed", arg0);
    }
}
