/*
 * Stand-in for com.samsung.android.knox.restriction.AdvancedRestrictionPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.restriction;

import standin.oem.SimulatedDevice;

public class AdvancedRestrictionPolicy {
    private static final String KEY = "AdvancedRestrictionPolicy";

    public AdvancedRestrictionPolicy() {
    }

    public boolean enableODETrustedBootVerification(boolean arg0) {
        return SimulatedDevice.record(KEY, "enableODETrustedBootVerification", arg0);
    }

    public boolean setCCMode(boolean arg0) {
        return SimulatedDevice.record(KEY, "setCCMode", arg0);
    }
}
