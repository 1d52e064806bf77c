/*
 * Stand-in for com.samsung.android.knox.accounts.ExchangeAccountPolicy (the Samsung device-management
 * SDK), which no package registry serves: the Exchange accounts of the simulated device
 * (standin.oem.SimulatedDevice), as the app adds, finds, changes and deletes them.
 */
package com.samsung.android.knox.accounts;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.oem.SimulatedDevice;

public class ExchangeAccountPolicy {
    private static final String KEY = "ExchangeAccountPolicy";
    private static final Map<Long, ExchangeAccount> accounts = new LinkedHashMap<>();

    public ExchangeAccountPolicy() {
    }

    public long addNewAccount(ExchangeAccount account) {
        SimulatedDevice.licensed();
        long id = SimulatedDevice.nextId();
        synchronized (accounts) {
            accounts.put(id, account);
        }
        return id;
    }

    public boolean deleteAccount(long id) {
        SimulatedDevice.licensed();
        synchronized (accounts) {
            return accounts.remove(id) != null;
        }
    }

    public Account getAccountDetails(long id) {
        SimulatedDevice.licensed();
        synchronized (accounts) {
            ExchangeAccount a = accounts.get(id);
            return a == null ? null : details(id, a);
        }
    }

    /** the id of the account of that domain, user and server, or -1 */
    public long getAccountId(String domain, String userName, String server) {
        SimulatedDevice.licensed();
        synchronized (accounts) {
            for (Map.Entry<Long, ExchangeAccount> e : accounts.entrySet()) {
                ExchangeAccount a = e.getValue();
                if (same(a.domain, domain) && same(a.userName, userName) && same(a.server, server)) {
                    return e.getKey();
                }
            }
        }
        return -1;
    }

    public Account[] getAllEASAccounts() {
        SimulatedDevice.licensed();
        synchronized (accounts) {
            Account[] all = new Account[accounts.size()];
            int i = 0;
            for (Map.Entry<Long, ExchangeAccount> e : accounts.entrySet()) {
                all[i++] = details(e.getKey(), e.getValue());
            }
            return all;
        }
    }

    public String getDeviceId() {
        SimulatedDevice.licensed();
        return "SEC" + Integer.toHexString(KEY.hashCode()).toUpperCase();
    }

    public void removePendingAccount(String emailAddress, String userName, String domain, String server) {
        SimulatedDevice.record(KEY, "removePendingAccount", emailAddress, userName, domain, server);
    }

    public void sendAccountsChangedBroadcast() {
        SimulatedDevice.record(KEY, "sendAccountsChangedBroadcast");
    }

    public boolean setAcceptAllCertificates(boolean accept, long id) {
        return SimulatedDevice.record(KEY, "setAcceptAllCertificates", id, accept);
    }

    public boolean setAsDefaultAccount(long id) {
        return SimulatedDevice.record(KEY, "setAsDefaultAccount", id);
    }

    public void setClientAuthCert(byte[] certificate, String password, long id) {
        SimulatedDevice.record(KEY, "setClientAuthCert", id, certificate);
    }

    public boolean setPassword(String password, long id) {
        return SimulatedDevice.record(KEY, "setPassword", id, password);
    }

    public boolean setSSL(boolean ssl, long id) {
        return SimulatedDevice.record(KEY, "setSSL", id, ssl);
    }

    public boolean setDataSyncs(boolean calendar, boolean contacts, boolean tasks, boolean notes, long id) {
        return SimulatedDevice.record(KEY, "setDataSyncs", id, calendar, contacts, tasks, notes);
    }

    private static Account details(long id, ExchangeAccount a) {
        Account out = new Account();
        out.id = id;
        out.emailAddress = a.emailAddress;
        out.displayName = a.emailAddress;
        return out;
    }

    private static boolean same(String x, String y) {
        return x == null ? y == null : x.equalsIgnoreCase(y);
    }
}
