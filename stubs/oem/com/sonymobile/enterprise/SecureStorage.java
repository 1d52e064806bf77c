/*
 * Stand-in for com.sonymobile.enterprise.SecureStorage (the Sony enterprise SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.sonymobile.enterprise;

import android.content.ComponentName;
import android.content.Context;
import standin.oem.SimulatedDevice;

public class SecureStorage {
    private static final String KEY = "SecureStorage";
    final java.util.Map<String, Object> values = new java.util.HashMap<>();

    SecureStorage() {
    }

    public SecureStorage(Context arg0) {
        SimulatedDevice.require("sony");
        values.put("arg0", arg0);
    }

    public int getSdcardEncryptionStatus() {
        return SimulatedDevice.query(KEY, "getSdcardEncryptionStatus", 0);
    }

    /** the card's encryption starts: its status reads 2 (encrypted) from then on; 1 answers the request as accepted */
    public int setSdcardEncryption(ComponentName arg0, boolean arg1) {
        SimulatedDevice.record(KEY, "setSdcardEncryption", arg0, arg1);
        SimulatedDevice.record(KEY, "setSdcardEncryptionStatus", arg1 ? 2 : 0);
        return 1;
    }
}
