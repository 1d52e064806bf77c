/*
 * Thin static wrappers around HONEYCOMB-level DevicePolicyManager, View and encryption calls. Most
 * setters pass the caller's value straight to the policy manager and log it, except the
 * expiration-timeout setter, which skips the write when the value already matches. The encryption
 * check turns any failure into false. The password-expiring handler computes the time left until
 * expiry, and only once that time is negative does it open the system screen for setting a new
 * password and show a toast.
 */
package com.tellelin.compatibility;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.ScrollView;
import android.widget.Toast;

import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.configuration.AdminFunction;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class Honeycomb {

    /**
     * Millisecond units used by countdownString.
     */
    private static final long MS_PER_MINUTE = 60 * 1000;
    private static final long MS_PER_HOUR = 60 * MS_PER_MINUTE;
    private static final long MS_PER_DAY = 24 * MS_PER_HOUR;

    static Logger logger = Logger.getLogger("Honeycomb");

    public static void honeycombSetPasswordExpirationTimeout(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, long value) {
        // Writes only on a change, so repeated policy applications leave an unchanged timeout
        // alone.
        if (mDPM.getPasswordExpirationTimeout(mDeviceAdmin) != value) {
            mDPM.setPasswordExpirationTimeout(mDeviceAdmin, value);
        }
    }

    public static void honeycombSetPasswordHistoryLength(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        mDPM.setPasswordHistoryLength(mDeviceAdmin, value);
        logger.d("setPasswordHistoryLength=" + value);
    }

    public static void honeycombSetPasswordMinimumLetters(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        mDPM.setPasswordMinimumLetters(mDeviceAdmin, value);
        logger.d("setPasswordMinimumLetters=" + value);
    }

    public static void honeycombSetPasswordMinimumLowerCase(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        mDPM.setPasswordMinimumLowerCase(mDeviceAdmin, value);
        logger.d("setPasswordMinimumLowerCase=" + value);
    }

    public static void honeycombSetPasswordMinimumNonLetter(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        mDPM.setPasswordMinimumNonLetter(mDeviceAdmin, value);
        logger.d("setPasswordMinimumNonLetter=" + value);
    }

    public static void honeycombSetPasswordMinimumNumeric(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        mDPM.setPasswordMinimumNumeric(mDeviceAdmin, value);
        logger.d("setPasswordMinimumNumeric=" + value);
    }

    public static void honeycombSetPasswordMinimumSymbols(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        mDPM.setPasswordMinimumSymbols(mDeviceAdmin, value);
        logger.d("setPasswordMinimumSymbols=" + value);
    }

    public static void honeycombSetPasswordMinimumUpperCase(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, int value) {
        mDPM.setPasswordMinimumUpperCase(mDeviceAdmin, value);
        logger.d("setPasswordMinimumUpperCase=" + value);
    }

    public static int honeycombSetStorageEncryption(
            DevicePolicyManager mDPM, ComponentName mDeviceAdmin, boolean value) {
        // Returns the status code that setStorageEncryption reports.
        return mDPM.setStorageEncryption(mDeviceAdmin, value);
    }

    public static boolean honeycombIsStorageEncryptionActive(Context ctx) {
        DevicePolicyManager mDPM;
        boolean encrypted = false;
        // Any exception, such as a missing policy service, is caught here, so the method reports
        // false.
        try {
            mDPM = (DevicePolicyManager) ctx
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            int encstatus = mDPM.getStorageEncryptionStatus();
            logger.d("getStorageEncryptionStatus returns: " + encstatus);
            encrypted = (encstatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        } catch (Exception ex) {
            ex.printStackTrace();
            encrypted = false;
        }
        return encrypted;
    }

    /**
     * Truncates to whole minutes. For example, 90,061,000 ms gives 1 day, 25 % 24 = 1 hour and
     * 1501 % 60 = 1 minute, so "1d1h1m".
     */
    private static String countdownString(long time) {
        long day = time / MS_PER_DAY;
        long hour = (time / MS_PER_HOUR) % 24;
        long minute = (time / MS_PER_MINUTE) % 60;

        return day + "d" + hour + "h" + minute + "m";
    }

    public static void onPasswordExpiring(Context context, Intent intent) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.
                getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The expiry is read for this app's AdminFunction admin component.
        long expr = dpm.getPasswordExpiration(new ComponentName(context, AdminFunction.class));

        long delta = expr - System.currentTimeMillis();
        // A delta of exactly 0 still counts as not expired.
        boolean expired = (delta < 0L);

        String message = expired ? context.getString(R.string.expired_password) :
                "Password will expire " + countdownString(Math.abs(delta)) + (expired ? " ago" : " from now");
        if (expired) {
            Intent intentSetPassword = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            // The NEW_TASK flag is needed because the context here may not be an activity.
            intentSetPassword.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intentSetPassword);
            // The toast and the password screen appear only in the expired case. Before expiry the
            // built message is not shown.
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves the scroll view vertically by the given pixel amount without changing its layout.
     */
    public static void honeycombSetScrollTranslationY(ScrollView ssv, float pixel) {
        ssv.setTranslationY(pixel);
    }
}
