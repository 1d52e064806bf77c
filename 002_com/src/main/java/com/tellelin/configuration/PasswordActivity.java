/*
 * Makes sure a Samsung Knox reset-password token exists on Android P and later, then closes
 * itself. When the device has no active token, a new one is generated, set through
 * BasePasswordPolicy, stored in the vault and the direct-boot preferences, and the user is asked
 * to confirm their credentials. onActivityResult records the outcome in the vault as
 * "isPasswordTokenCreated" and clears the token if the user did not confirm. Every path that
 * finishes the activity first decrements KernelService.passActivity once. On the credential path,
 * that decrement happens in onActivityResult.
 */
package com.tellelin.configuration;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.common.activities.DevicePasswordTokenHelper;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.fragments.DeviceInfoFragment;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.profile.ProfileHelper;
import com.pelvaro.work.security.GenericSecretVault;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.tellelin.R;
import com.tellelin.communication.KernelService;
import com.tellelin.samsungmdm.Check;

public class PasswordActivity extends Activity {
    private static Logger logger = Logger.getLogger("PasswordActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.i("oncreate....");
        checkForPasswordResetToken(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        logger.i("onNewIntent....");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.i("onActivityResult() : " + requestCode + ", " + resultCode);
        // Results are handled only for the credential prompt started in
        // checkForPasswordResetToken, and only when the same Samsung and Android P conditions
        // still hold. Otherwise nothing is decremented and the activity stays open.
        if (requestCode == DeviceInfoFragment.RESET_CODE && Check.haveSamsungAPI(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ComponentName cn = new ComponentName(this, AdminFunction.class);
            BasePasswordPolicy passwordPolicy = EnterpriseDeviceManager.getInstance(this).getBasePasswordPolicy();
            // On any result other than RESULT_OK the token is removed from the vault
            // and the device, so the next check generates a fresh one.
            if (resultCode == Activity.RESULT_OK) {
                logger.i("Successfully update reset password token.");
                logger.d("Token  active " + passwordPolicy.isResetPasswordTokenActive(cn));
                updateUserDefinedProperty3(this, true);
            } else {
                logger.w("user did not enter his right credentials & canceled the operation.");
                GenericSecretVault.deleteItem(this, "resetDevicePasswordToken");
                passwordPolicy.clearResetPasswordToken(cn);
                updateUserDefinedProperty3(this, false);
            }
            int activityCount = KernelService.passActivity.decrementAndGet();
            logger.d("Current activity count == " + activityCount);
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores a single byte: 1 after a confirmed prompt, 0 after a cancelled or failed one.
     */
    private void updateUserDefinedProperty3(Context mContext, boolean userClickedOkButton) {
        byte[] privateData = new byte[1];
        privateData[0] = (byte) (userClickedOkButton ? 1 : 0);
        GenericSecretVault.setValue(mContext, "isPasswordTokenCreated", privateData);
    }

    private void checkForPasswordResetToken(Activity mActivity) {
        logger.d("checking for password reset token");
        // Not asked when the device is enrolled as AFW, when ProfileHelper says not to prompt,
        // without the Samsung API, or below Android P. In any of these cases the activity just
        // decrements the counter and closes.
        if (EMMUtil.isAFWEnrolled(mActivity) || !ProfileHelper.shouldShowCredentialPrompt(mActivity) || !Check.haveSamsungAPI(mActivity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            KernelService.passActivity.decrementAndGet();
            finish();
        } else {
            logger.i("Asking user to enter his credentials to generate a token on a Samsung device.");
            try {
                BasePasswordPolicy passwordPolicy = EnterpriseDeviceManager.getInstance(mActivity).getBasePasswordPolicy();
                ComponentName cn = new ComponentName(this, AdminFunction.class);
                logger.d("Token active ? " + passwordPolicy.isResetPasswordTokenActive(cn));
                // A device token with no copy in the vault is cleared, so the check below sees it
                // as inactive and creates a fresh token in this same call.
                if (passwordPolicy.isResetPasswordTokenActive(cn) && GenericSecretVault.getValue(this, "resetDevicePasswordToken") == null) {
                    logger.w("Token is active in the device but token is not found in the vault. Clearing the token from the device.");
                    passwordPolicy.clearResetPasswordToken(cn);
                }
                if (!passwordPolicy.isResetPasswordTokenActive(cn)) {
                    logger.i("Token not active or null. Set token and prompt user again.");
                    byte[] token = new DevicePasswordTokenHelper().generateRestDevicePasswordToken(this);
                    // If the policy rejects the token, it is not stored anywhere and no prompt is
                    // shown.
                    if (!passwordPolicy.setResetPasswordToken(cn, token)) {
                        logger.w("Reset password token was not accepted.");
                        KernelService.passActivity.decrementAndGet();
                        finish();
                        return;
                    }
                    GenericSecretVault.setValue(this, "resetDevicePasswordToken", token);
                    Utils.putLargeByte(Utils.getDirectbootSharedPref(), "resetDevicePasswordToken", token);
                    // Returns without decrementing. The counter is lowered in onActivityResult
                    // once the prompt result for RESET_CODE arrives.
                    mActivity.startActivityForResult(((KeyguardManager) mActivity.getSystemService("keyguard")).createConfirmDeviceCredentialIntent(getString(R.string.strEnterPassword), getString(R.string.strEnterPasswordToUnlock)), DeviceInfoFragment.RESET_CODE);
                    return;
                }
                KernelService.passActivity.decrementAndGet();
                logger.i("Token is already active...");
                finish();
            } catch (Exception e) {
                // Any failure from the Knox calls, including one from starting the prompt, ends
                // the activity with the counter decremented.
                logger.w("Caught an exception while reset password call. This OS does not support the latest API.", e);
                KernelService.passActivity.decrementAndGet();
                finish();
            }
        }
    }

    /**
     * Clears only the device-side token and returns the policy's result. Unlike the cancel path in
     * onActivityResult, it leaves the vault entries untouched.
     */
    public static boolean clearPasswordResetToken(Context context) {
        BasePasswordPolicy passwordPolicy = EnterpriseDeviceManager.getInstance(context).getBasePasswordPolicy();
        return passwordPolicy.clearResetPasswordToken(new ComponentName(context, AdminFunction.class));
    }

}
