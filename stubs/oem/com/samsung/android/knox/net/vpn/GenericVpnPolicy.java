/*
 * Stand-in for com.samsung.android.knox.net.vpn.GenericVpnPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.net.vpn;

import java.util.List;
import standin.oem.SimulatedDevice;

public class GenericVpnPolicy {
    private static final String KEY = "GenericVpnPolicy";

    public GenericVpnPolicy() {
    }

    public int activateVpnProfile(String arg0, boolean arg1) {
        SimulatedDevice.record(KEY, "activateVpnProfile", arg0, arg1);
        return 0;
    }

    public int addContainerPackagesToVpn(int arg0, String[] arg1, String arg2) {
        SimulatedDevice.record(KEY, "addContainerPackagesToVpn", arg0, arg1, arg2);
        return 0;
    }

    public int addPackagesToVpn(String[] arg0, String arg1) {
        SimulatedDevice.record(KEY, "addPackagesToVpn", arg0, arg1);
        return 0;
    }

    public int createVpnProfile(String arg0) {
        SimulatedDevice.record(KEY, "createVpnProfile", arg0);
        return (int) SimulatedDevice.nextId();
    }

    public String[] getAllContainerPackagesInVpnProfile(int arg0, String arg1) {
        return SimulatedDevice.query(KEY, "getAllContainerPackagesInVpnProfile", new String[0], arg0, arg1);
    }

    public List<String> getAllVpnProfiles() {
        return SimulatedDevice.query(KEY, "getAllVpnProfiles", new java.util.ArrayList<>());
    }

    public String getVpnProfile(String arg0) {
        return SimulatedDevice.query(KEY, "getVpnProfile", null, arg0);
    }

    public int removeAllContainerPackagesFromVpn(int arg0, String arg1) {
        SimulatedDevice.record(KEY, "removeAllContainerPackagesFromVpn", arg0, arg1);
        return 0;
    }

    public int removeVpnProfile(String arg0) {
        SimulatedDevice.record(KEY, "removeVpnProfile", arg0);
        return 0;
    }

    public boolean setCACertificate(String arg0, byte[] arg1) {
        return SimulatedDevice.record(KEY, "setCACertificate", arg0, arg1);
    }

    public boolean setUserCertificate(String arg0, byte[] arg1, String arg2) {
        return SimulatedDevice.record(KEY, "setUserCertificate", arg0, arg1, arg2);
    }

    public int setVpnModeOfOperation(String arg0, int arg1) {
        SimulatedDevice.record(KEY, "setVpnModeOfOperation", arg0, arg1);
        return 0;
    }
}
