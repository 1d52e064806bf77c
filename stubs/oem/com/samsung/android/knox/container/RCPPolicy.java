/*
 * Stand-in for com.samsung.android.knox.container.RCPPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.container;

import java.util.List;
import standin.oem.SimulatedDevice;

public class RCPPolicy {
    private static final String KEY = "RCPPolicy";

    public RCPPolicy() {
    }

    public boolean allowMoveAppsToContainer(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowMoveAppsToContainer", arg0);
    }

    public boolean allowMoveFilesToContainer(boolean arg0) {
        return SimulatedDevice.record(KEY, "allowMoveFilesToContainer", arg0);
    }

    public List<String> getListFromAllowChangeDataSyncPolicy(String arg0, boolean arg1) {
        return SimulatedDevice.query(KEY, "getListFromAllowChangeDataSyncPolicy", new java.util.ArrayList<>(), arg0, arg1);
    }

    public boolean setAllowChangeDataSyncPolicy(List<String> arg0, String arg1, boolean arg2) {
        return SimulatedDevice.record(KEY, "setAllowChangeDataSyncPolicy", arg0, arg1, arg2);
    }
}
