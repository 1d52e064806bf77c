package com.tellelin.google.gcm;

import android.content.Context;

import com.tellelin.google.fcm.FCM;

/**
 * The older push registration's entry points; push now goes through FCM, which these forward to.
 */
public class GCM {

    public static String[] getGcmSenderIds() {
        return FCM.getGcmSenderIds();
    }

    public static void replyRegistrationId(String regId, int statusCode) {
        FCM.replyRegistrationId(regId, statusCode);
    }

    public static void unregister(Context context) {
        FCM.unregister(context);
    }
}
