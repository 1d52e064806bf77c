/*
 * Stand-in for com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.sec.enterprise.knox.smartcard.policy;

import standin.oem.SimulatedDevice;

public class SmartCardEmailPolicy {
    private static final String KEY = "SmartCardEmailPolicy";

    public SmartCardEmailPolicy() {
    }

    public boolean requireCredentials(String arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "requireCredentials", arg0, arg1);
    }
}
