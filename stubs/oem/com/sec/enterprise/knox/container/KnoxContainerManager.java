/*
 * Stand-in for com.sec.enterprise.knox.container.KnoxContainerManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.sec.enterprise.knox.container;

import standin.oem.SimulatedDevice;

public class KnoxContainerManager {
    private static final String KEY = "KnoxContainerManager";

    public KnoxContainerManager() {
    }

    public android.app.enterprise.FirewallPolicy getFirewallPolicy() {
        return SimulatedDevice.query(KEY, "getFirewallPolicy", null);
    }

    public com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy getSmartCardEmailPolicy() {
        return new com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy();
    }
}
