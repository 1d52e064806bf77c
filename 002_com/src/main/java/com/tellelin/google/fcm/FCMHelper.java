package com.tellelin.google.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.pelvaro.work.log.Logger;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

/**
 * Checks that push messages can reach this device and keeps the push registration in the
 * "FCMPrefs" preferences (the sender id and the token that FCM stores there).
 */
public class FCMHelper {
    private static final Logger logger = Logger.getLogger("FCMHelper");
    private static final String PREFS = "FCMPrefs";
    private static final String SENDER_ID = "senderId";
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String PLAY_STORE_PACKAGE = "com.android.vending";

    /**
     * @throws UnsupportedOperationException when the device has no app store to deliver pushes
     */
    public static void checkDevice(Context context) {
        if (!isInstalled(context, PLAY_STORE_PACKAGE)) {
            throw new UnsupportedOperationException("Device does not have package " + PLAY_STORE_PACKAGE);
        }
    }

    /**
     * @throws UnsupportedOperationException when the platform's push services are not installed
     */
    public static void checkPlayService(Context context) {
        if (!isInstalled(context, PLAY_SERVICES_PACKAGE)) {
            throw new UnsupportedOperationException("Device does not have package " + PLAY_SERVICES_PACKAGE);
        }
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static SharedPreferences getFCMPreferences(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Records the sender the device is registered with. */
    public static void register(Context context, String senderId) {
        getFCMPreferences(context).edit().putString(SENDER_ID, senderId).apply();
    }

    /** Drops the token at the push service and the stored registration. */
    public static void unregister(Context context) {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException e) {
            logger.e("cannot delete the push token", e);
        }
        reset(context);
    }

    /** Forgets the stored registration. */
    public static void reset(Context context) {
        getFCMPreferences(context).edit().clear().apply();
    }
}
