/*
 * Applies three Knox restrictions from a Restriction whose Boolean fields use null to mean leave
 * the setting unchanged. OTA upgrade is touched only on devices that are not Knox capable, roaming
 * voice calls there or when the app is device owner, and power off on every device. The two helper
 * steps print and log any exception so apply goes on, while a false from allowPowerOff is passed
 * to error.
 */
package com.tellelin.samsungmdm;

import android.content.Context;

import com.pelvaro.work.EMM.EMMUtil;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;
import com.tellelin.configuration.AdminUtil;

public class RestrictionV3 extends Restriction {
    public void apply(Context context, RestrictionPolicy rp, RoamingPolicy roamingPolicy, Restriction restriction) {
        boolean isKNOXDevice = AdminUtil.isAndroidEnterpriseKnoxCapable(context);
        boolean isDeviceOwner = EMMUtil.isDeviceOwner(context);
        Boolean b = null;

        setOTAUpgradeRestriction(rp, restriction, isKNOXDevice);

        /** return type is boolean **/
        b = restriction.allowPowerOff;
        if (b != null && !rp.allowPowerOff(b)) {
            error("allowPowerOff", b);
        }
        setRoamingVoiceCallsRestriction(roamingPolicy, restriction, isKNOXDevice, isDeviceOwner);
    }

    void setOTAUpgradeRestriction(RestrictionPolicy rp, Restriction restriction, boolean isKNOXDevice) {
        try {
            Boolean b = restriction.allowOTAUpgrade;
            if (b != null && !isKNOXDevice) {
                if (!rp.allowOTAUpgrade(b))
                    error("allowOTAUpgrade", b);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.e("Exception handled", ex);
        }
    }

    void setRoamingVoiceCallsRestriction(RoamingPolicy roamingPolicy, Restriction restriction, boolean isKNOXDevice, boolean isDeviceOwner) {
        try {
            Boolean b = restriction.allowRoamingVoiceCalls;
            // The result of setRoamingVoiceCalls is not checked; the enabled state is read back
            // and only logged.
            if (b != null && (isDeviceOwner || !isKNOXDevice)) {
                if (b != null) {
                    roamingPolicy.setRoamingVoiceCalls(b);
                }
                logger.d("VerifyRoamingRestriction: "
                        + "isRoamingVoiceCallsEnabled returns:["
                        + roamingPolicy.isRoamingVoiceCallsEnabled() + "]");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.e("Exception handled", ex);
        }
    }
}
