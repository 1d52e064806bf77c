/*
 * Stand-in for com.samsung.android.knox.bluetooth.BluetoothPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.bluetooth;

import java.util.List;
import standin.oem.SimulatedDevice;

/**
 * Every method passes its own name and arguments under the key "BluetoothPolicy" to
 * SimulatedDevice.record and returns its result. The stub keeps no device or UUID lists.
 */
public class BluetoothPolicy {
    private static final String KEY = "BluetoothPolicy";

    public BluetoothPolicy() {
    }

    public boolean addBluetoothDevicesToBlackList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "addBluetoothDevicesToBlackList", arg0);
    }

    public boolean addBluetoothDevicesToWhiteList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "addBluetoothDevicesToWhiteList", arg0);
    }

    public boolean addBluetoothUUIDsToBlackList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "addBluetoothUUIDsToBlackList", arg0);
    }

    public boolean addBluetoothUUIDsToWhiteList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "addBluetoothUUIDsToWhiteList", arg0);
    }

    public boolean clearBluetoothDevicesFromBlackList() {
        return SimulatedDevice.record(KEY, "clearBluetoothDevicesFromBlackList");
    }

    public boolean clearBluetoothDevicesFromList() {
        return SimulatedDevice.record(KEY, "clearBluetoothDevicesFromList");
    }

    public boolean clearBluetoothDevicesFromWhiteList() {
        return SimulatedDevice.record(KEY, "clearBluetoothDevicesFromWhiteList");
    }

    public boolean clearBluetoothUUIDsFromBlackList() {
        return SimulatedDevice.record(KEY, "clearBluetoothUUIDsFromBlackList");
    }

    public boolean clearBluetoothUUIDsFromList() {
        return SimulatedDevice.record(KEY, "clearBluetoothUUIDsFromList");
    }

    public boolean clearBluetoothUUIDsFromWhiteList() {
        return SimulatedDevice.record(KEY, "clearBluetoothUUIDsFromWhiteList");
    }

    public boolean removeBluetoothDevicesFromBlackList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "removeBluetoothDevicesFromBlackList", arg0);
    }

    public boolean removeBluetoothDevicesFromWhiteList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "removeBluetoothDevicesFromWhiteList", arg0);
    }

    public boolean removeBluetoothUUIDsFromBlackList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "removeBluetoothUUIDsFromBlackList", arg0);
    }

    public boolean removeBluetoothUUIDsFromWhiteList(List<String> arg0) {
        return SimulatedDevice.record(KEY, "removeBluetoothUUIDsFromWhiteList", arg0);
    }
}
