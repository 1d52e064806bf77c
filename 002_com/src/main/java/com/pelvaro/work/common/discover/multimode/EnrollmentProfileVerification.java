/*
 * Checks that the configured enrollment mode fits the server setting and the device's owner state,
 * and returns the first failing Status. A device owner whose mode is not cosu, deviceOwner or cope
 * is rejected before any per-mode check runs. Each per-mode check first requires the server flag
 * from WorkUtils.isServerAWEnabled and logs each failure it returns. getErrorString turns a Status
 * into a localized message for display.
 */
package com.pelvaro.work.common.discover.multimode;

import android.content.Context;
import android.text.TextUtils;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;

public class EnrollmentProfileVerification {

    /**
     * COULD_NOT_OBTAIN_EP is never returned by verify; getErrorString maps it to the default
     * message.
     */
    public enum Status {
        SUCCESS,
        AE_NOT_ENABLED_IN_SERVER,
        NOT_IN_DEVICE_OWNER_FLOW,
        MISSING_COSU_ID,
        EP_NOT_COMPATIBLE_W_DEVICE_OWNER_FLOW,
        COULD_NOT_OBTAIN_EP
    }

    public static final String MESSAGE_NOT_RESET_FOR_DEVICE_OWNER_MODES = "Device is not reset for Device owner modes";
    public static final String MESSAGE_AE_NOT_ENABLED = "AE is not enabled in server but configured with AE enrollment mode";
    private final Context context;

    /**
     * Can be replaced through setLogger after construction.
     */
    private Logger logger;

    public EnrollmentProfileVerification(Context context, Logger m_logger) {
        this.logger = m_logger;
        this.context = context;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Status verify() {
        String enrollMode = WorkUtils.getEnrollmentMode(context);

        // The enrollment mode must be non-null, because equals and a string switch both throw on
        // null. For example, a device owner with mode "profileOwner" gets
        // EP_NOT_COMPATIBLE_W_DEVICE_OWNER_FLOW here.
        if (EMMUtil.isDeviceOwner(context) && !enrollMode.equals("cosu") && !enrollMode.equals("deviceOwner") && !enrollMode.equals("cope")) {
            // Device is device owner but a mode other than COSU, DO or COPE was chosen
            return Status.EP_NOT_COMPATIBLE_W_DEVICE_OWNER_FLOW;
        }

        // Modes without a case, such as an empty string, pass as SUCCESS.
        switch (enrollMode) {
            case "cope":
                return verifyCope();
            case "cosu":
            case "deviceOwner":
                return verifyCosuAndDeviceOwner(enrollMode);
            case "profileOwner":
                return verifyProfileOwner();
            default:
                return Status.SUCCESS;

        }
    }

    /**
     * The checks run in order: server flag, then device owner, then a non-empty COSU device id,
     * which is required only for "cosu".
     */
    private Status verifyCosuAndDeviceOwner(String enrollMode) {
            if (!WorkUtils.isServerAWEnabled(context)) {
                logger.e(MESSAGE_AE_NOT_ENABLED);
                return Status.AE_NOT_ENABLED_IN_SERVER;
            } else if (!EMMUtil.isDeviceOwner(context)) {
                logger.e(MESSAGE_NOT_RESET_FOR_DEVICE_OWNER_MODES);
                return Status.NOT_IN_DEVICE_OWNER_FLOW;
            } else if ("cosu".equals(enrollMode) && TextUtils.isEmpty(WorkUtils.getCosuDeviceId(context))) {
                logger.e("CosuDeviceId is empty for cosu enrollment mode");
                return Status.MISSING_COSU_ID;
            } else {
                return Status.SUCCESS;
            }
    }

    /**
     * COPE passes when the app is either profile owner or device owner; it fails only when it is
     * neither.
     */
    private Status verifyCope() {
        logger.i("CHECKLOGIN_ENROLL_MODE_COPE");
        if (!WorkUtils.isServerAWEnabled(context)) {
            logger.e(MESSAGE_AE_NOT_ENABLED);
            return Status.AE_NOT_ENABLED_IN_SERVER;
        } else if (!EMMUtil.isProfileOwner(context)) {
            logger.i("CHECKLOGIN_ENROLL_MODE_COPE: Not PO.");
            if (!EMMUtil.isDeviceOwner(context)) {
                logger.e(MESSAGE_NOT_RESET_FOR_DEVICE_OWNER_MODES);
                return Status.NOT_IN_DEVICE_OWNER_FLOW;
            }
        }

        return Status.SUCCESS;
    }

    private Status verifyProfileOwner() {
        if (!WorkUtils.isServerAWEnabled(context)) {
            logger.e(MESSAGE_AE_NOT_ENABLED);
            return Status.AE_NOT_ENABLED_IN_SERVER;
        } else {
            return Status.SUCCESS;
        }
    }

    /**
     * A null context yields an empty string. SUCCESS and COULD_NOT_OBTAIN_EP both fall to the
     * default message.
     */
    public static String getErrorString(Context context, Status state) {
        String result = "";
        if(context != null) {
            switch (state) {
                case AE_NOT_ENABLED_IN_SERVER:
                    result = context.getString(R.string.ep_err_ae_not_enabled_in_server);
                    break;
                case EP_NOT_COMPATIBLE_W_DEVICE_OWNER_FLOW:
                    result = context.getString(R.string.ep_err_not_compatible_w_device_owner_flow);
                    break;
                case MISSING_COSU_ID:
                    result = context.getString(R.string.ep_err_missing_cosu_id);
                    break;
                case NOT_IN_DEVICE_OWNER_FLOW:
                    result = context.getString(R.string.ep_err_not_in_device_owner_flow);
                    break;
                default:
                    result = context.getString(R.string.ep_err_default);
                    break;
            }
        }
        return result;
    }
}
