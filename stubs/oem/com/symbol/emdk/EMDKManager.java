/*
 * Stand-in for com.symbol.emdk.EMDKManager (the Zebra EMDK, which no package registry serves): opens on a
 * Zebra device (see standin.oem.SimulatedDevice) and hands out the profile feature; elsewhere it fails as
 * a device without the EMDK does.
 */
package com.symbol.emdk;

import android.content.Context;

import standin.oem.SimulatedDevice;

public class EMDKManager {
    // the EMDK classes are part of a Zebra device's system image: elsewhere they are not found
    static {
        SimulatedDevice.systemClass("zebra", "com/symbol/emdk/EMDKManager");
    }

    private final ProfileManager profileManager = new ProfileManager();

    EMDKManager() {
    }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    public enum FEATURE_TYPE { PROFILE }

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        listener.onOpened(new EMDKManager());
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, EMDKResults.EXTENDED_STATUS_CODE.NONE, "", null, 0, 0);
    }

    public Object getInstance(FEATURE_TYPE feature) {
        return feature == FEATURE_TYPE.PROFILE ? profileManager : null;
    }
}
