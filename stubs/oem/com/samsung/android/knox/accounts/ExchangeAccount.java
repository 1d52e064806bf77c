/*
 * Stand-in for com.samsung.android.knox.accounts.ExchangeAccount (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.accounts;


public class ExchangeAccount {
    private static final String KEY = "ExchangeAccount";
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    ExchangeAccount() {
    }

    public ExchangeAccount(String arg0, String arg1, String arg2, String arg3, String arg4) {
        values.put("arg0", arg0);
        values.put("arg1", arg1);
        values.put("arg2", arg2);
        values.put("arg3", arg3);
        values.put("arg4", arg4);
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
