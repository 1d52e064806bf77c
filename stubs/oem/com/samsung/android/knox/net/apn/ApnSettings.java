/*
 * Stand-in for com.samsung.android.knox.net.apn.ApnSettings (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.net.apn;


public class ApnSettings {
    private static final String KEY = "ApnSettings";

    public ApnSettings() {
    }

    public String apn;

    public int authType;

    public long id;

    public String mcc;

    public String mmsPort;

    public String mmsProxy;

    public String mmsc;

    public String mnc;

    public String name;

    public String password;

    public int port;

    public String proxy;

    public String server;

    public String type;

    public String user;
}
