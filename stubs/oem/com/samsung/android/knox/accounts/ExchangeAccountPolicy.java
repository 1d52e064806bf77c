/*
 * Stand-in for com.samsung.android.knox.accounts.ExchangeAccountPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.accounts;

import standin.oem.SimulatedDevice;

public class ExchangeAccountPolicy {
    private static final String KEY = "ExchangeAccountPolicy";

    public ExchangeAccountPolicy() {
    }

    public long addNewAccount(com.samsung.android.knox.accounts.ExchangeAccount arg0) {
        SimulatedDevice.record(KEY, "addNewAccount", arg0);
        return SimulatedDevice.nextId();
    }

    public boolean deleteAccount(long arg0) {
        return SimulatedDevice.record(KEY, "deleteAccount", arg0);
    }

    public com.samsung.android.knox.accounts.Account getAccountDetails(long arg0) {
        return new com.samsung.android.knox.accounts.Account();
    }

    public long getAccountId(String arg0, String arg1, String arg2) {
        return SimulatedDevice.query(KEY, "getAccountId", 0, arg0, arg1, arg2);
    }

    public com.samsung.android.knox.accounts.Account[] getAllEASAccounts() {
        return SimulatedDevice.query(KEY, "getAllEASAccounts", new com.samsung.android.knox.accounts.Account[0]);
    }

    public String getDeviceId() {
        return SimulatedDevice.query(KEY, "getDeviceId", null);
    }

    public void removePendingAccount(String arg0, String arg1, String arg2, String arg3) {
        SimulatedDevice.record(KEY, "removePendingAccount", arg0, arg1, arg2, arg3);
    }

    public void sendAccountsChangedBroadcast() {
        SimulatedDevice.record(KEY, "sendAccountsChangedBroadcast");
    }

    public boolean setAcceptAllCertificates(boolean arg0, long arg1) {
        return SimulatedDevice.record(KEY, "setAcceptAllCertificates", arg0, arg1);
    }

    public boolean setAsDefaultAccount(long arg0) {
        return SimulatedDevice.record(KEY, "setAsDefaultAccount", arg0);
    }

    public void setClientAuthCert(byte[] arg0, String arg1, long arg2) {
        SimulatedDevice.record(KEY, "setClientAuthCert", arg0, arg1, arg2);
    }

    public boolean setPassword(String arg0, long arg1) {
        return SimulatedDevice.record(KEY, "setPassword", arg0, arg1);
    }

    public boolean setSSL(boolean arg0, long arg1) {
        return SimulatedDevice.record(KEY, "setSSL", arg0, arg1);
    }

    public boolean setDataSyncs(boolean arg0, boolean arg1, boolean arg2, boolean arg3, long arg4) {
        return SimulatedDevice.record(KEY, "setDataSyncs", arg0, arg1, arg2, arg3, arg4);
    }
}
