/*
 * Stand-in for com.samsung.android.knox.dex.DexManager (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.dex;

import android.content.ComponentName;
import java.util.List;
import standin.oem.SimulatedDevice;

public class DexManager {
    private static final String KEY = "DexManager";

    public DexManager() {
    }

    /**
     * This and every other int method here answer a fixed 0 after recording, while the SDK returns
     * an error code when a call fails.
     */
    public int addPackageToDisableList(String arg0) {
        SimulatedDevice.record(KEY, "addPackageToDisableList", arg0);
        return 0;
    }

    public int addShortcut(int arg0, int arg1, ComponentName arg2) {
        SimulatedDevice.record(KEY, "addShortcut", arg0, arg1, arg2);
        return 0;
    }

    public int allowScreenTimeoutChange(boolean arg0) {
        SimulatedDevice.record(KEY, "allowScreenTimeoutChange", arg0);
        return 0;
    }

    public int clearLoadingLogo() {
        SimulatedDevice.record(KEY, "clearLoadingLogo");
        return 0;
    }

    public int enforceEthernetOnly(boolean arg0) {
        SimulatedDevice.record(KEY, "enforceEthernetOnly", arg0);
        return 0;
    }

    public List<String> getPackagesFromDisableList() {
        return SimulatedDevice.query(KEY, "getPackagesFromDisableList", new java.util.ArrayList<>());
    }

    public boolean isDexDisabled() {
        return SimulatedDevice.query(KEY, "isDexDisabled", false);
    }

    public boolean isEthernetOnlyEnforced() {
        return SimulatedDevice.query(KEY, "isEthernetOnlyEnforced", false);
    }

    public int removePackageFromDisableList(String arg0) {
        SimulatedDevice.record(KEY, "removePackageFromDisableList", arg0);
        return 0;
    }

    public int removeShortcut(ComponentName arg0) {
        SimulatedDevice.record(KEY, "removeShortcut", arg0);
        return 0;
    }

    public int setDexDisabled(boolean arg0) {
        SimulatedDevice.record(KEY, "setDexDisabled", arg0);
        return 0;
    }

    public int setLoadingLogo(android.os.ParcelFileDescriptor arg0) {
        SimulatedDevice.record(KEY, "setLoadingLogo", arg0);
        return 0;
    }

    public int setScreenTimeout(int arg0) {
        SimulatedDevice.record(KEY, "setScreenTimeout", arg0);
        return 0;
    }
}
