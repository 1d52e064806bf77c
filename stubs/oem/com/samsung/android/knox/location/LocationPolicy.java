/*
 * Stand-in for com.samsung.android.knox.location.LocationPolicy (the Samsung device-management SDK), which no package
 * registry serves: the calls the app makes, on a
 * simulated device (standin.oem.SimulatedDevice).
 */
package com.samsung.android.knox.location;

import java.util.List;
import standin.oem.SimulatedDevice;

public class LocationPolicy {
    private static final String KEY = "LocationPolicy";

    public LocationPolicy() {
    }

    public List<String> getAllLocationProviders() {
        return SimulatedDevice.query(KEY, "getAllLocationProviders", new java.util.ArrayList<>());
    }

    public boolean setLocationProviderState(String arg0, boolean arg1) {
        return SimulatedDevice.record(KEY, "setLocationProviderState", arg0, arg1);
    }
}
