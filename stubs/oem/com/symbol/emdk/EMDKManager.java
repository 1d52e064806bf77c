/*
 * Stand-in for com.symbol.emdk.EMDKManager (the Zebra EMDK, which no package registry serves): opens on a
 * Zebra device (see standin.oem.SimulatedDevice) and hands out the profile feature; elsewhere it fails as
 * a device without the EMDK service does.
 */
package com.symbol.emdk;

import android.content.Context;

import standin.oem.SimulatedDevice;

public class EMDKManager {
    private final ProfileManager profileManager = new ProfileManager();

    EMDKManager() {
    }

    public interface EMDKListener {
        void onOpened(EMDKManager emdkManager);

        void onClosed();
    }

    public enum FEATURE_TYPE { PROFILE }

    public static EMDKResults getEMDKManager(Context context, EMDKListener listener) {
        if (!SimulatedDevice.is("zebra")) {
            return new EMDKResults(EMDKResults.STATUS_CODE.FAILURE, EMDKResults.EXTENDED_STATUS_CODE.EMDK_NOT_OPENED,
                    "EMDK service not present", null, 0, 0);
        }
        listener.onOpened(new EMDKManager());
        return new EMDKResults(EMDKResults.STATUS_CODE.SUCCESS, EMDKResults.EXTENDED_STATUS_CODE.NONE, "", null, 0, 0);
    }

    public Object getInstance(FEATURE_TYPE feature) {
        return feature == FEATURE_TYPE.PROFILE ? profileManager : null;
    }
}
