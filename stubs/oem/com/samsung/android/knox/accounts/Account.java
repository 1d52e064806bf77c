/*
 * Stand-in for com.samsung.android.knox.accounts.Account (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.accounts;


public class Account {
    private static final String KEY = "Account";

    public Account() {
    }

    public String displayName;

    public String emailAddress;

    public long id;

    public boolean syncNotes;

    public boolean syncTasks;
}
