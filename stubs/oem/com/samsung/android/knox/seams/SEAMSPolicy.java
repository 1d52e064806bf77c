/*
 * Stand-in for com.samsung.android.knox.seams.SEAMSPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.seams;

import android.content.Context;
import standin.oem.SimulatedDevice;

public class SEAMSPolicy {
    private static final String KEY = "SEAMSPolicy";

    public SEAMSPolicy() {
    }

    public static com.samsung.android.knox.seams.SEAMSPolicy getInstance(Context arg0) {
        SimulatedDevice.require("samsung");
        return new SEAMSPolicy();
    }

    public int addAppToContainer(String arg0, String[] arg1, int arg2, int arg3) {
        SimulatedDevice.record(KEY, "addAppToContainer", arg0, arg1, arg2, arg3);
        return 0;
    }

    public int createSEContainer() {
        SimulatedDevice.record(KEY, "createSEContainer");
        return (int) SimulatedDevice.nextId();
    }

    public String[] getPackageNamesFromSEContainer(int arg0, int arg1) {
        return SimulatedDevice.query(KEY, "getPackageNamesFromSEContainer", new String[0], arg0, arg1);
    }

    /**
     * No call in this class stores the IDs createSEContainer gives out, so this answers an empty
     * array after one too; Knox lists the existing containers.
     */
    public int[] getSEContainerIDs() {
        return SimulatedDevice.query(KEY, "getSEContainerIDs", new int[0]);
    }

    public int hasSEContainers() {
        return SimulatedDevice.query(KEY, "hasSEContainers", 0);
    }

    public int removeAppFromContainer(String arg0, String[] arg1, int arg2, int arg3) {
        SimulatedDevice.record(KEY, "removeAppFromContainer", arg0, arg1, arg2, arg3);
        return 0;
    }

    public int removeSEContainer(int arg0) {
        SimulatedDevice.record(KEY, "removeSEContainer", arg0);
        return 0;
    }
}
