/*
 * Stand-in for com.sec.enterprise.knox.container.KnoxContainerManager (the first generation of the
 * Samsung Knox SDK, which no package registry serves): the policies of one Knox container, kept on
 * the simulated device (standin.oem.SimulatedDevice) apart from the device-wide ones.
 */
package com.sec.enterprise.knox.container;

import android.app.enterprise.FirewallPolicy;

import com.sec.enterprise.knox.smartcard.policy.SmartCardEmailPolicy;

import standin.oem.SimulatedDevice;

public class KnoxContainerManager {
    static {
        SimulatedDevice.systemClass("samsung", "com/sec/enterprise/knox/container/KnoxContainerManager");
    }

    private final int containerId;

    public KnoxContainerManager(int containerId) {
        this.containerId = containerId;
    }

    public FirewallPolicy getFirewallPolicy() {
        return new FirewallPolicy("container" + containerId);
    }

    public SmartCardEmailPolicy getSmartCardEmailPolicy() {
        return new SmartCardEmailPolicy(containerId);
    }
}
