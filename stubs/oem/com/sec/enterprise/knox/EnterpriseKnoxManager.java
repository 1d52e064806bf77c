/*
 * Stand-in for com.sec.enterprise.knox.EnterpriseKnoxManager (the first generation of the Samsung
 * Knox SDK, which no package registry serves): hands out the manager of a Knox container on the
 * simulated device (standin.oem.SimulatedDevice); absent off a Samsung device.
 */
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

import standin.oem.SimulatedDevice;

public class EnterpriseKnoxManager {
    static {
        SimulatedDevice.systemClass("samsung", "com/sec/enterprise/knox/EnterpriseKnoxManager");
    }

    private EnterpriseKnoxManager() {
    }

    public static EnterpriseKnoxManager getInstance() {
        return SimulatedDevice.shared(EnterpriseKnoxManager.class);
    }

    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        return new KnoxContainerManager(containerId);
    }
}
