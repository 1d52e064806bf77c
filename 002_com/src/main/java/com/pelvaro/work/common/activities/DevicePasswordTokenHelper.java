/*
 * Creates a reset-password token, registers it with the device policy service on Oreo and later,
 * and keeps a copy of it. setRestDevicePasswordToken registers the bytes from
 * generateRestDevicePasswordToken against the AdminFunction component and stores them only after
 * the platform accepts them. setRestDevicePasswordTokenAndConfirmDeviceCredential adds a
 * credential-confirmation screen when the registered token is not yet active.
 * checkAndSetRestDevicePasswordToken runs that path only for a profile or device owner whose
 * stored copy is missing or whose token is inactive. Every public method except the generator
 * returns false below Oreo.
 */
package com.pelvaro.work.common.activities;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.fragments.DeviceInfoFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.configuration.AdminFunction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;

public class DevicePasswordTokenHelper {

    static Logger logger = Logger.getLogger(DevicePasswordTokenHelper.class.getName());

    /**
     * Generate a reset password token from 24 random bytes followed by the device's
     * unique id and the current time.
     */
    public byte[] generateRestDevicePasswordToken(Context context) {
        // Token layout is 24 random bytes followed by the unique id and the millisecond count as
        // text; a 3-character id and a 13-digit time give 24 + 3 + 13 = 40 bytes.
        byte[] uniqueTokenPart = new byte[24];
        new SecureRandom().nextBytes(uniqueTokenPart);
        String identifierTokenPart = Util.getUniqueId(context) + System.currentTimeMillis();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(uniqueTokenPart);
            // getBytes() uses the platform default charset, so the id part's byte length depends
            // on it.
            os.write(identifierTokenPart.getBytes());
        } catch (IOException e) {
            // Not expected when writing to an in-memory stream
            return null;
        }
        return os.toByteArray();
    }

    /**
     * Set a reset password token for device unlock
     *
     * @return true if successfully saved
     */
    public boolean setRestDevicePasswordToken(Context context, DevicePolicyManager
            devicePolicyManager) {
        if (Util.ATLEAST_OREO) {
            try {
                byte[] token = generateRestDevicePasswordToken(context);
                // A false return leaves nothing stored, so the vault copy is written only for
                // tokens the platform holds.
                if (!devicePolicyManager.setResetPasswordToken(new ComponentName(context, AdminFunction
                        .class), token)) {
                    logger.w("Reset password token was not accepted.");
                    return false;
                }
                // The same key is used in both stores; checkAndSetRestDevicePasswordToken reads
                // only the vault copy.
                GenericSecretVault.setValue(context, "resetDevicePasswordToken", token);
                Utils.putLargeByte(Utils.getDirectbootSharedPref(), "resetDevicePasswordToken", token);
                logger.d("Successfully update reset password token.");
                return true;
            } catch (SecurityException e) {
                logger.w("Admin is not a device or profile owner !!", e);
            } catch (IllegalArgumentException e) {
                logger.w("Invalid token", e);
            }
        }
        return false;
    }

    /**
     * Set a rest password token and confirm current device credential
     */
    public boolean setRestDevicePasswordTokenAndConfirmDeviceCredential(Activity activity) {
        if (Util.ATLEAST_OREO && activity != null) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity.getSystemService
                    (Context.DEVICE_POLICY_SERVICE);
            // A token must be registered first, because isResetPasswordTokenActive throws
            // IllegalStateException when none has been set.
            if (setRestDevicePasswordToken(activity, devicePolicyManager)) {
                logger.i("setRestDevicePasswordToken() success");
                try {
                    if (!devicePolicyManager.isResetPasswordTokenActive(new ComponentName
                            (activity, AdminFunction.class))) {
                        logger.i("Token not active. Starting activity to confirm device " +
                                "credential.");
                        KeyguardManager km = (KeyguardManager) activity.getSystemService
                                (Context.KEYGUARD_SERVICE);
                        // This method does not wait for the user; the confirmation result returns
                        // to the activity's onActivityResult under DeviceInfoFragment.RESET_CODE.
                        activity.startActivityForResult(km.createConfirmDeviceCredentialIntent
                                (activity.getString(R.string.reset_password_token_dialog_title),
                                        activity.getString(R.string.reset_password_token_dialog_msg)),
                                DeviceInfoFragment.RESET_CODE);
                    }
                    // True covers both an already active token and a started confirmation screen.
                    return true;
                } catch (SecurityException e) {
                    logger.w("Admin is not a device or profile owner !!", e);
                } catch (IllegalStateException e) {
                    logger.w("No token has been set !!", e);
                }
            }
        }
        return false;
    }


    /**
     * Check if credential reset token has been set, ask for confirm if needed
     */
    public boolean checkAndSetRestDevicePasswordToken(Activity activity) {
        // Only profile or device owners can register tokens, so other callers get false without
        // touching the policy service.
        if (Util.ATLEAST_OREO && (EMMUtil.isProfileOwner(activity) || EMMUtil.isDeviceOwner
                (activity))) {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager) activity
                    .getSystemService
                            (Context.DEVICE_POLICY_SERVICE);
            // Short-circuit order: a missing vault copy skips the active check and always
            // re-creates the token.
            if (GenericSecretVault.getValue(activity, "resetDevicePasswordToken") == null
                    || !devicePolicyManager.isResetPasswordTokenActive(new
                    ComponentName(activity, AdminFunction.class))) {
                return setRestDevicePasswordTokenAndConfirmDeviceCredential(activity);
            } else {
                logger.d("There is already an active reset device password token.");
            }
            // True also when an active token already exists and nothing was changed.
            return true;
        }
        return false;
    }
}
