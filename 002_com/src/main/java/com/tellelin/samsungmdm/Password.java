/*
 * Pushes Knox password rules and the device password through the Knox PasswordPolicy and the
 * platform DevicePolicyManager. configure sets the rule values in a fixed order and throws an
 * Exception named after the first setter that reports false, leaving the setters before it
 * applied. enforce sets the password itself: on Android P and later with a stored reset token,
 * below P by pinning the required pattern to that exact password and then resetting it. relax
 * lifts every Knox password restriction, and enforce calls it when the pre-P reset fails.
 */
package com.tellelin.samsungmdm;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.androidkeystore.crypto.Utils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.GenericSecretVault;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.container.BasePasswordPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;
import com.tellelin.configuration.AdminFunction;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Class handler for Password Manager
 */

public class Password {

    /**
     * Each Knox setter answers with a boolean, and a false becomes an Exception carrying the
     * setter's name; the ComponentName is only used in the biometric step, to read and raise the
     * password quality.
     */
    public static void configure(Context         context,
                                 ComponentName   cn,
                                 List<String>    forbiddenStrings,
                                 int             maxCharacterOccurrances,
                                 int             maxCharacterSequenceLength,
                                 int             maxNumericSequenceLength,
                                 int             minCharacterChangeLength,
                                 boolean         passwordVisibilityEnabled,
                                 boolean         biometricAuthenticationEnabled,
                                 boolean         fingerPrintEnabled,
                                 boolean         irisEnabled)
            throws Exception {

        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        PasswordPolicy pol = edm.getPasswordPolicy();
        boolean status = false;
        if (!(status = pol.setForbiddenStrings(forbiddenStrings)))
            throw new Exception("setForbiddenStrings");

        if (!(status = pol.setMaximumCharacterOccurrences(maxCharacterOccurrances)))
            throw new Exception("setMaximumCharacterOccurrences");

        if (!(status = pol.setMaximumNumericSequenceLength(maxNumericSequenceLength)))
            throw new Exception("setMaximumNumericSequenceLength");

        // Sequence length, character change length and visibility need Knox SDK level 0x0e or
        // above. Below it the request is rejected only if it asks for them: both lengths 0 with
        // visibility true passes silently, while a length of 1 or visibility false throws.
        if (Version.getSdkVersionInt(context) >= 0x0e) {
            if (!(status = pol.setMaximumCharacterSequenceLength(maxCharacterSequenceLength)))
                throw new Exception("setMaximumCharacterSequenceLength");

            if (!(status = pol.setMinimumCharacterChangeLength(minCharacterChangeLength)))
                throw new Exception("setMinimumCharacterChangeLength");

            if (!(status = pol.setPasswordVisibilityEnabled(passwordVisibilityEnabled)))
                throw new Exception("setPasswordVisibilityEnabled");
        } else if (maxCharacterSequenceLength + minCharacterChangeLength > 0 ||
                !passwordVisibilityEnabled) {
            // Should not enter if policy request didn't ask for those features
            throw new Exception("Samsung password policy API needs MDM v5.3");
        }

        if (Version.getSdkVersionInt(context) >= 0x0e && biometricAuthenticationEnabled) {
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // Only an unspecified quality is raised to PASSWORD_QUALITY_SOMETHING before
            // biometrics are set; any quality already in place is kept.
            if (dpm.getPasswordQuality(cn) == DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
                dpm.setPasswordQuality(cn, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);

            // 1: fingerprint
            if (!(status = pol.setBiometricAuthenticationEnabled(1, fingerPrintEnabled)))
                throw new Exception("setBiometricAuthenticationEnabled: Fingerprint " + fingerPrintEnabled);

            // 2: iris
            if (Version.getSdkVersionInt(context) >= 0x0e &&
                    !(status = pol.setBiometricAuthenticationEnabled(2, irisEnabled)))
                throw new Exception("setBiometricAuthenticationEnabled: Iris " + irisEnabled);

        }
    }

    static Logger logger = Logger.getLogger(Password.class);

    /**
     * Returns true only when the password was actually reset. On P and later, a missing or
     * inactive token or a SecurityException logs and returns false without throwing, while below P
     * a failed reset throws.
     */
    public static boolean enforce(Context context, String password) throws Exception {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        boolean status = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            logger.i("reset password with token.");
            BasePasswordPolicy passwordPolicy = edm.getBasePasswordPolicy();
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName cn=new ComponentName(context, AdminFunction.class);
            try {
                byte[] token;
                // In direct boot the token is read from the direct-boot shared preferences,
                // otherwise from GenericSecretVault, under the same key name in both.
                if (WorkUtils.isDirectBoot(context)) {
                    token = Utils.getLargeByte(Utils.getDirectbootSharedPref(),"resetDevicePasswordToken", null);
                } else {
                    token = GenericSecretVault.getValue(context, "resetDevicePasswordToken");
                }
                // Needs both a stored token and a token that is active for the admin component;
                // the trailing 0 passes no reset flags.
                if (token!=null && passwordPolicy.isResetPasswordTokenActive(cn)) {
                    logger.i("User has confirmed credentials and the token is active. Resetting the password");
                    status = passwordPolicy.resetPasswordWithToken(cn,password,token,0);
                } else {
                    logger.e("User has not confirmed credentials or the token is not active. Unable to reset the password");
                }
            } catch (SecurityException se) {
                logger.e("SecurityException: ", se);
            }
        }  else {
            PasswordPolicy pol = edm.getPasswordPolicy();
            // Pattern.quote turns the password into a literal regex, so for "1.2" only "1.2"
            // matches and "1x2" does not.
            if (!pol.setRequiredPasswordPattern(Pattern.quote(password))) {
                throw new Exception("Could not enforce password pattern");
            }
            DevicePolicyManager dpm = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // RESET_PASSWORD_REQUIRE_ENTRY keeps other admins from changing the password until the
            // user has entered it once.
            status = dpm.resetPassword(password, DevicePolicyManager.RESET_PASSWORD_REQUIRE_ENTRY);
            if (!status) {
                // relax clears every Knox password restriction, including the values configure
                // set, not just the pattern from above, before the Exception is thrown.
                relax(context);
                throw new Exception("Could not set password");
            }
        }
        logger.i("Password reset on Samsung devices successful ? " + status);
        return status;
    }

    public static void relax(Context context) throws Exception {
        EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
        PasswordPolicy pol = edm.getPasswordPolicy();
        if (!pol.deleteAllRestrictions()) {
            throw new Exception("Could not remove password pattern");
        }
    }

    /**
     * Calls enforce with a fixed password and only logs an exception, so the caller gets neither a
     * result nor an error.
     */
    public static void test(Context context) {
        try {
            Password.enforce(context, "1234");
        } catch (Exception e) {
            logger.e("", e);
        }
    }
}
