/*
 * Static helpers that decide how the app is managing the device (device owner, profile owner, COSU
 * or COPE) by combining DevicePolicyManager and PackageManager queries with settings read through
 * WorkUtils, plus the string keys used to pass enrollment data. The checks build on one another:
 * isAWEnabled gates getBindDeviceAdminTargetUsers, whose result drives isNotCopeMode,
 * getTargetBindingUser and startDeviceOwnerService. startDeviceOwnerService starts
 * DeviceOwnerService in the foreground, and getCopeModeNotification builds the ongoing
 * notification that its log line ties to keeping that service in the foreground. The logger is the
 * only shared state.
 */
package com.pelvaro.work.EMM;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.UserHandle;
import android.text.TextUtils;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkProvider;
import com.pelvaro.work.EMM.AndroidWork.cope.DeviceOwnerService;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.Util;
import com.tellelin.configuration.AdminUtil;

import java.util.Collections;
import java.util.List;

public class EMMUtil {
    private static Logger logger = Logger.getLogger(EMMUtil.class.getSimpleName());
    /**
     * Package name whose presence isAfwAppCoreInstalled checks.
     */
    public static final String AFWAPP_CORE_PACKAGE_NAME = "com.google.android.apps.work.core";
    public static final String DPC_SERVER_URL = "serverURL";
    public static final String KME_DEFAULT_USERNAME = "username";
    public static final String KME_DEFAULT_UNIQUE_KEY = "password";
    public static final String IS_AVENGER_ENABLED = "isAvengerEnabled";
    public static final String IS_EMM_CAPABLE = "isEmmCapable";
    public static final String IS_COPE_ENABLED_FOR_USER = "isCopeEnabledForUser";
    public static final String IS_DEVICE_COPE_CAPABLE = "isCopeCapable";
    /** Key of the user name inside {@link #ZERO_TOUCH_INPUT_DATA} */
    public static final String ZERO_TOUCH_INPUT_DATA_USERNAME = "xm_username";
    /** Key of the password inside {@link #ZERO_TOUCH_INPUT_DATA} */
    public static final String ZERO_TOUCH_INPUT_DATA_UNIQUE_KEY = "xm_password";
    public static final String ZERO_TOUCH_INPUT_DATA = "zero_touch_input_data";
    public static final String CLIENT_ENROLLMENT_MODE = "enrollmentMode";
    /**
     * Extra telling the DPC whether it is in Cope Mode or Work Profile mode
     */
    public static final String EXTRA_IS_COPE_MODE = "copeMode";
    public static final String EXTRA_AFFILIATION_ID = "affiliationId";

    public static final String SILENT_ENROLLMENT_MAP = "silentEnrollmentMap";

    /**
     * Both a device capability (managed-users feature or device owner) and the server flag must
     * hold; for example, a device owner whose server flag is off gets false.
     */
    public static boolean isAWEnabled(Context context) {
        return (isManagedProfileSupported(context) || isDeviceOwner(context)) && WorkUtils.isServerAWEnabled(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isManagedProfileSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isProfileOwner(Context context) {
        return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isProfileOwnerApp(context.getApplicationContext().getPackageName());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    public static boolean isDeviceOwner(Context context) {
        try {
            // Any exception from the query is logged and reported as not device owner, so
            // isCosuMode, isCopeMode and the other callers never see it.
            return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .isDeviceOwnerApp(context.getPackageName());
        }
        catch (Exception exception){
            logger.e("", exception);
            return false;
        }

    }

    public static boolean isCosuMode(Context context) {
        if (!isDeviceOwner(context)) {
            return false;
        }

        // COSU needs device owner plus a non-empty COSU device id; a null or empty id gives false
        // even for a device owner.
        if(TextUtils.isEmpty(WorkUtils.getCosuDeviceId(context))){
            return false;
        }
        logger.d("We are in COSU mode");
        return true;
    }


    /** A device is AFW enrolled if the app is profile owner or device owner */
    public static boolean isAFWEnrolled(Context context) {
        boolean isProfileOwner = EMMUtil.isProfileOwner(context);
        boolean isDeviceOwner = EMMUtil.isDeviceOwner(context);
        boolean afwEnrolled = isProfileOwner || isDeviceOwner;
        // isAdminActive is only logged here and does not affect the returned value.
        logger.i(String.format("isAFWEnrolled: " +
                        "(profileOwner=%b || deviceOwner=%b) == %b). Additionally note: " +
                        "isAdminActive=%b",
                isProfileOwner, isDeviceOwner, afwEnrolled, AdminUtil.isAdminActive(context, logger)));
        return afwEnrolled;
    }

    /** Whether the work-container app that AfwAppPolicyManager binds is installed. */
    public static boolean isAfwAppCoreInstalled(Context context) {
        try {
            // Flags of 0 only test that the package exists; NameNotFoundException is the
            // not-installed case.
            context.getPackageManager().getPackageInfo(AFWAPP_CORE_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isCopeMode(Context context) {
        // All four conditions must hold, evaluated left to right and stopping at the first false
        // one, so the Oreo check comes before the platform and settings queries.
        boolean isCopeMode = Util.ATLEAST_OREO && isDeviceOwner(context) && isManagedProfileSupported(context)
                && WorkUtils.isCopeEnabledForUser(context);
        logger.i("Is Cope mode: " + isCopeMode);
        return isCopeMode;
    }

    public static List<UserHandle> getBindDeviceAdminTargetUsers(Context context) {
        // getBindDeviceAdminTargetUsers only exists from Oreo, hence the version guard; in every
        // other case an empty list is returned, never null, so callers can call size() or get()
        // directly.
        if (Util.ATLEAST_OREO && isAWEnabled(context)) {
            return ((DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .getBindDeviceAdminTargetUsers(AndroidWorkProvider.getComponentName(context));
        }
        return Collections.emptyList();
    }

    public static boolean isNotCopeMode(Context context) {
        // An empty list also results below Oreo or when isAWEnabled is false, so this is not the
        // exact negation of isCopeMode, which checks different conditions.
        return getBindDeviceAdminTargetUsers(context).size() == 0;
    }

    public static UserHandle getTargetBindingUser(Context context) {
        // Precondition: the target user list is non-empty, otherwise get(0) throws
        // IndexOutOfBoundsException; with several users only the first is returned.
        return getBindDeviceAdminTargetUsers(context).get(0);
    }

    /**
     * @return true if the service was started
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static boolean startDeviceOwnerService(Context context) {
        // Exactly one bind target user is required; zero or several leave the service unstarted
        // and return false. A service started with startForegroundService must call
        // startForeground shortly afterwards.
        if (Util.ATLEAST_OREO && isDeviceOwner(context) && getBindDeviceAdminTargetUsers(context).size() == 1) {
            logger.i("Starting DeviceOwnerService for COPE mode");
            context.startForegroundService(new Intent(context, DeviceOwnerService.class));
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static Notification getCopeModeNotification(Context context) {
        logger.d1("Keep DeviceOwnerService in foreground");
        // Returns null below Oreo or with a null context, so callers must handle null.
        if (Util.ATLEAST_OREO && context != null) {
            String COPE_NOTIFICATION_CHANNEL_ID = "copeNotificationChannel";
            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    .setContentTitle(context.getText(R.string.app_name))
                    .setContentText(context.getText(R.string.enrollment_mode_COPE))
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.stat_not_connected)
                    .setColor(context.getResources().getColor(R.color.teal50))
                    .setChannelId(COPE_NOTIFICATION_CHANNEL_ID);
            // The channel id must match the one set on the builder; creating a channel whose id
            // already exists does not add a duplicate, so repeating this on every call is
            // harmless.
            NotificationChannel notificationChannel = new NotificationChannel(COPE_NOTIFICATION_CHANNEL_ID,
                    context.getText(R.string.enrollment_mode_COPE), NotificationManager.IMPORTANCE_DEFAULT);
            // Clearing the sound keeps the channel silent despite its default importance.
            notificationChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification notification = notificationBuilder.build();
            // Together with setOngoing, FLAG_NO_CLEAR stops the notification from being removed by
            // the user's clear-all action.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            return notification;
        }
        return null;
    }
}
