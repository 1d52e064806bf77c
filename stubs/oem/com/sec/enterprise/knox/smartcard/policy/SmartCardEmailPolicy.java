/*
 * Stand-in for com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy (the first generation
 * of the Samsung Knox SDK, which no package registry serves): whether a mail account of a Knox
 * container requires smart-card credentials, kept on the simulated device (standin.oem.SimulatedDevice).
 */
package com.sec.enterprise.knox.smartcard.policy;

import standin.oem.SimulatedDevice;

public class SmartCardEmailPolicy {
    private final String key;

    public SmartCardEmailPolicy(int containerId) {
        key = "SmartCardEmailPolicy.container" + containerId;
    }

    public boolean requireCredentials(String accountName, boolean require) {
        return SimulatedDevice.record(key, "requireCredentials", accountName, require);
    }
}
