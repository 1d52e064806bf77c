/*
 * Applies a further set of Knox restrictions, each taken from a Boolean field of Restriction,
 * where null means leave unchanged. Which settings reach the device depends on two flags read once
 * in apply: a device that is not Knox capable gets all of them, a Knox-capable device owner gets
 * all but multi-user, Android Beam and stopping system apps, and a Knox-capable device that is not
 * owner gets only S Voice and clipboard sharing. Most helpers catch and log exceptions so later
 * settings still run; S Voice, clipboard sharing and stopping system apps have no try block.
 */
package com.tellelin.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.log.Logger;
import com.samsung.android.knox.net.vpn.VpnPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.tellelin.configuration.AdminUtil;

public class RestrictionV4 extends Restriction {
    /**
     * Prefix for the SecurityException log lines in the recording and Wi-Fi Direct helpers.
     */
    public static final String SECURITY_EXCEPTION = "SecurityException: ";

    public static void apply(Context mContext, RestrictionPolicy rp, VpnPolicy vpnPolicy, Restriction restriction) {
        boolean isKNOXDevice = AdminUtil.isAndroidEnterpriseKnoxCapable(mContext);
        boolean isDeviceOwner = EMMUtil.isDeviceOwner(mContext);

        DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        AndroidWorkProvider.getComponentName(mContext);

        Boolean b = null;
        // These three settings go only to devices that are not Knox capable, with no device-owner
        // exception, unlike the gated calls below.
        if (!isKNOXDevice) {
            /** MultiUser restriction **/
            setMultiUserRestriction(restriction);
            setAnroidBeamRestriction(rp, restriction);

            b = restriction.allowStopSystemApp;
            if (b != null) {
                logger.i("Allow stop system app is not null");
                if (!rp.allowStopSystemApp(b))
                    error("allowStopSystemApp", b);
            }
        }
        // These three helpers test device owner or non-Knox themselves, so they are called without
        // a gate here.
        setUsbHostStorageRestriction(rp, restriction, isKNOXDevice, isDeviceOwner);
        setAllowOnlySecureConnectionsRestriction(vpnPolicy, restriction, isKNOXDevice, isDeviceOwner);
        setSBeamRestriction(rp, restriction, isKNOXDevice, isDeviceOwner);

        // Same gate as the helpers above, applied here because these three helpers do not check
        // it.
        if (!isKNOXDevice || isDeviceOwner) {
            setAudioRecording(rp, restriction);
            setVideoRecording(rp, restriction);
            setWifiDirectRestriction(rp, restriction);
        }

        b = restriction.allowSVoice;
        if (b != null && !rp.allowSVoice(b))
            error("allowSVoice", b);

        b = restriction.allowClipboardShare;
        if (b != null && !rp.allowClipboardShare(b))
            error("allowClipboardShare", b);
    }

    /**
     * The read-back of isAudioRecordAllowed is only logged, and a false return just logs a warning
     * without calling error. Only SecurityException is caught, so any other exception reaches the
     * caller of apply.
     */
    static void setAudioRecording(RestrictionPolicy rp, Restriction restriction) {
        Boolean b = restriction.allowAudioRecord;
        if (b != null) {
            logger.d("AllowAudioRecord is not null and the value is set to: " + b);
            try {
                if (rp.allowAudioRecord(b)) {
                    logger.d("AllowAudioRecord restriction was set successfully. Is audio recording allowed? " +
                            rp.isAudioRecordAllowed());
                } else {
                    logger.w("Failed to set allowAudioRecord restriction. ");
                }
            } catch (SecurityException e) {
                logger.e(SECURITY_EXCEPTION, e);
            }
        } else {
            logger.w("AllowAudioRecord is null. ");
        }
    }

    /**
     * Same pattern as setAudioRecording for video: skip on null, warn on false, catch only
     * SecurityException.
     */
    static void setVideoRecording(RestrictionPolicy rp, Restriction restriction) {
        Boolean b = restriction.allowVideoRecord;
        if (b != null) {
            logger.d("AllowVideoRecord is not null and the value is set to: " + b);
            try {
                if (rp.allowVideoRecord(b)) {
                    logger.d("AllowVideoRecord restriction was set successfully. Is video recording allowed? " +
                            rp.isVideoRecordAllowed());
                } else {
                    logger.w("Failed to set allowVideoRecord restriction. ");
                }
            } catch (SecurityException e) {
                logger.e(SECURITY_EXCEPTION, e);
            }
        } else {
            logger.w("AllowVideoRecord is null. ");
        }
    }

    /**
     * Any exception is printed and logged here, so apply goes on to the next setting.
     */
    static void setUsbHostStorageRestriction(RestrictionPolicy rp, Restriction restriction, boolean isKNOXDevice, boolean isDeviceOwner) {
        try {
            Boolean b = restriction.allowUsbHostStorage;
            if (b != null && (isDeviceOwner || !isKNOXDevice)) {
                if (!rp.allowUsbHostStorage(b))
                    error("allowUsbHostStorage", b);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.e("Exception handled", ex);
        }
    }

    /**
     * Same pattern as the recording helpers, with the Wi-Fi Direct state read back for the log.
     */
    static void setWifiDirectRestriction(RestrictionPolicy rp, Restriction restriction) {
        Boolean b = restriction.allowWifiDirect;
        if (b != null) {
            logger.d("AllowWifiDirect is not null and the value is set to: " + b);
            try {
                if (rp.allowWifiDirect(b)) {
                    logger.d("AllowWifiDirect restriction was set successfully. Is Wi-Fi direct allowed? " +
                            rp.isWifiDirectAllowed());
                } else {
                    logger.w("Failed to set allowWifiDirect restriction. ");
                }
            } catch (SecurityException e) {
                logger.e(SECURITY_EXCEPTION, e);
            }
        } else {
            logger.w("AllowWifiDirect is null. ");
        }
    }

    static void setAllowOnlySecureConnectionsRestriction(VpnPolicy vpnPolicy, Restriction restriction, boolean isKNOXDevice, boolean isDeviceOwner) {
        try {
            Boolean b = restriction.allowOnlySecureConnections;
            if (b != null && (isDeviceOwner || !isKNOXDevice)) {
                if (!vpnPolicy.allowOnlySecureConnections(b))
                    error("allowOnlySecureConnections", b);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.e("Exception handled", ex);
        }
    }

    /*-------Android Beam--------------------------------------------*/

    static void setAnroidBeamRestriction(RestrictionPolicy rp, Restriction restriction) {
        try {
            Boolean b = restriction.allowAndroidBeam;
            if (b != null && !rp.allowAndroidBeam(b))
                error("allowAndroidBeam", b);
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.e("Exception handled", ex);
        }
    }

    static void setSBeamRestriction(RestrictionPolicy rp, Restriction restriction, boolean isKNOXDevice, boolean isDeviceOwner) {
        try {
            Boolean b = restriction.allowSBeam;
            if (b != null && (isDeviceOwner || !isKNOXDevice)) {
                if (!rp.allowSBeam(b))
                    error("allowSBeam", b);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.e("Exception handled", ex);
        }
    }


    /**
     * The manager comes from restriction.getMultiUserManager(). An UnsupportedOperationException
     * from allowMultipleUsers is logged under the RestrictionV4 tag, and the outer catch takes any
     * other exception, so neither reaches apply.
     */
    static void setMultiUserRestriction(Restriction restriction) {
        try {
            Boolean b = restriction.allowMultiUsers;
            if (b != null && b != null) {
                try {
                    if (!restriction.getMultiUserManager().allowMultipleUsers(b))
                        error("allowMultiUsers", b);
                } catch (UnsupportedOperationException ex) {
                    Logger.e("RestrictionV4", "UnsupportedOperationException " + ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            logger.e("Exception handled", ex);
        }
    }
}
