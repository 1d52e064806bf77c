/*
 * Stand-in for com.sec.enterprise.knox.EnterpriseKnoxManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.sec.enterprise.knox;

import android.content.Context;
import standin.oem.SimulatedDevice;

public class EnterpriseKnoxManager {
    private static final String KEY = "EnterpriseKnoxManager";

    public EnterpriseKnoxManager() {
    }

    public static com.sec.enterprise.knox.EnterpriseKnoxManager getInstance() {
        SimulatedDevice.require("samsung");
        return new EnterpriseKnoxManager();
    }

    public com.sec.enterprise.knox.container.KnoxContainerManager getKnoxContainerManager(Context arg0, int arg1) {
        return new com.sec.enterprise.knox.container.KnoxContainerManager();
    }
}
