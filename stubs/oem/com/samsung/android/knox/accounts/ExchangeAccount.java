/*
 * Stand-in for com.samsung.android.knox.accounts.ExchangeAccount (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.accounts;


/**
 * Keeps the five constructor values in package-private fields, and ExchangeAccountPolicy reads
 * four of them. The stub policy code reads none of the public settings fields.
 */
public class ExchangeAccount {
    final String emailAddress;
    final String userName;
    final String domain;
    final String server;
    final String password;

    public ExchangeAccount(String emailAddress, String userName, String domain, String server, String password) {
        this.emailAddress = emailAddress;
        this.userName = userName;
        this.domain = domain;
        this.server = server;
        this.password = password;
    }

    public int syncLookback;

    public int syncInterval;

    public boolean isDefault;

    public String protocolVersion;

    public String signature;

    public boolean emailNotificationVibrateAlways;

    public boolean useSSL;

    public boolean acceptAllCertificates;

    public String serverPathPrefix;

    public int peakStartTime;

    public int peakEndTime;

    public int peakDays;

    public int offPeak;

    public int roamingSchedule;

    public int retrivalSize;

    public int periodCalendar;

    public boolean isNotify;

    public int syncContacts;

    public int syncCalendar;

    public byte[] certificateData;

    public String certificatePassword;
}
