/*
 * Stand-in for com.amazon.policy.AmazonPolicyManager (the Fire OS policy SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.amazon.policy;

import android.content.ComponentName;
import android.content.Context;
import standin.oem.SimulatedDevice;

public class AmazonPolicyManager {
    private static final String KEY = "AmazonPolicyManager";

    public AmazonPolicyManager() {
    }

    public static com.amazon.policy.AmazonPolicyManager newInstance(Context arg0) {
        SimulatedDevice.require("amazon");
        return new AmazonPolicyManager();
    }

    public boolean deletePolicy(ComponentName arg0, String arg1) {
        return SimulatedDevice.record(KEY, "deletePolicy", arg0, arg1);
    }

    public boolean setDeactivationBlocked(ComponentName arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "setDeactivationBlocked", arg0, arg1);
    }

    public boolean setPolicy(ComponentName arg0, com.amazon.policy.Policy arg1) {
        return SimulatedDevice.record(KEY, "setPolicy", arg0, arg1);
    }
}
