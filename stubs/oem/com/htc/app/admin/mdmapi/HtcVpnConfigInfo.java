/*
 * Stand-in for com.htc.app.admin.mdmapi.HtcVpnConfigInfo (the HTC device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.htc.app.admin.mdmapi;

import standin.oem.SimulatedDevice;

public class HtcVpnConfigInfo implements android.os.Parcelable {
    private static final String KEY = "HtcVpnConfigInfo";

    public HtcVpnConfigInfo() {
    }

    public int describeContents() {
        SimulatedDevice.record(KEY, "describeContents");
        return 0;
    }

    public void writeToParcel(android.os.Parcel arg0, int arg1) {
        SimulatedDevice.record(KEY, "writeToParcel", arg0, arg1);
    }
}
