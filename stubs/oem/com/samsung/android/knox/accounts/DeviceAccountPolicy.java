/*
 * Stand-in for com.samsung.android.knox.accounts.DeviceAccountPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.accounts;

import java.util.List;
import standin.oem.SimulatedDevice;

/**
 * Each method passes its own name and arguments under the key "DeviceAccountPolicy" to
 * SimulatedDevice. Changes go to record, and its result is returned. getSupportedAccountTypes goes
 * to query, with an empty array as the fallback. The stub keeps no lists of its own.
 */
public class DeviceAccountPolicy {
    private static final String KEY = "DeviceAccountPolicy";

    public DeviceAccountPolicy() {
    }

    public String[] getSupportedAccountTypes() {
        return SimulatedDevice.query(KEY, "getSupportedAccountTypes", new String[0]);
    }

    public boolean addAccountsToAdditionBlackList(String arg0, List<String> arg1) {
        return SimulatedDevice.record(KEY, "addAccountsToAdditionBlackList", arg0, arg1);
    }

    public boolean addAccountsToAdditionWhiteList(String arg0, List<String> arg1) {
        return SimulatedDevice.record(KEY, "addAccountsToAdditionWhiteList", arg0, arg1);
    }

    public boolean addAccountsToRemovalBlackList(String arg0, List<String> arg1) {
        return SimulatedDevice.record(KEY, "addAccountsToRemovalBlackList", arg0, arg1);
    }

    public boolean addAccountsToRemovalWhiteList(String arg0, List<String> arg1) {
        return SimulatedDevice.record(KEY, "addAccountsToRemovalWhiteList", arg0, arg1);
    }

    public boolean clearAccountsFromAdditionBlackList(String arg0) {
        return SimulatedDevice.record(KEY, "clearAccountsFromAdditionBlackList", arg0);
    }

    public boolean clearAccountsFromAdditionList(String arg0) {
        return SimulatedDevice.record(KEY, "clearAccountsFromAdditionList", arg0);
    }

    public boolean clearAccountsFromAdditionWhiteList(String arg0) {
        return SimulatedDevice.record(KEY, "clearAccountsFromAdditionWhiteList", arg0);
    }

    public boolean clearAccountsFromRemovalBlackList(String arg0) {
        return SimulatedDevice.record(KEY, "clearAccountsFromRemovalBlackList", arg0);
    }

    public boolean clearAccountsFromRemovalList(String arg0) {
        return SimulatedDevice.record(KEY, "clearAccountsFromRemovalList", arg0);
    }

    public boolean clearAccountsFromRemovalWhiteList(String arg0) {
        return SimulatedDevice.record(KEY, "clearAccountsFromRemovalWhiteList", arg0);
    }

    public boolean removeAccountsFromAdditionBlackList(String arg0, List<String> arg1) {
        return SimulatedDevice.record(KEY, "removeAccountsFromAdditionBlackList", arg0, arg1);
    }

    public boolean removeAccountsFromAdditionWhiteList(String arg0, List<String> arg1) {
        return SimulatedDevice.record(KEY, "removeAccountsFromAdditionWhiteList", arg0, arg1);
    }

    public boolean removeAccountsFromRemovalBlackList(String arg0, List<String> arg1) {
        return SimulatedDevice.record(KEY, "removeAccountsFromRemovalBlackList", arg0, arg1);
    }

    public boolean removeAccountsFromRemovalWhiteList(String arg0, List<String> arg1) {
        return SimulatedDevice.record(KEY, "removeAccountsFromRemovalWhiteList", arg0, arg1);
    }
}
