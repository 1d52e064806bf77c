/*
 * Handles Google Cloud Messaging callbacks: it supplies the sender IDs, reports the registration
 * ID or a failure to GCM.replyRegistrationId and records analytics events. It treats any incoming
 * message as a signal to refresh MDM policies when the device is enrolled.
 */
package com.tellelin.google.gcm;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.common.TellelinHelper;

public class GCMIntentService extends GCMBaseIntentService {

    @Override
    protected String[] getSenderIds(Context context) {
        return GCM.getGcmSenderIds();
    }

    @Override
    protected void onRegistered(Context context, String gcmRegId) {
        logger.i("Device registered: gcmRegId = " + gcmRegId);
        AnalyticsHelper.sendCustomEvent("GCM", "register");
        logger.i("Sending server the gcmregid = " + gcmRegId);
        // Status 0 goes with a real registration ID; onError sends an empty ID with status 1.
        GCM.replyRegistrationId(gcmRegId, 0);
    }

    @Override
    protected void onUnregistered(Context context, String gcmRegId) {
        logger.i("Device unregistered");
        AnalyticsHelper.sendCustomEvent("GCM", "deRegister");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The intent's payload is not read; the message only triggers the policy refresh below.
        logger.i("Received message");
        AnalyticsHelper.sendCustomEvent("GCM", "wakeup");
        if (WorkUtils.isMDMEnrolled(context)) {
            TellelinHelper.safeRefreshMDMPolicies(context);
        }

    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        // Treated like a message: the same policy refresh runs, but no analytics event is sent.
        logger.i("Received deleted messages notification");
        if (WorkUtils.isMDMEnrolled(context)) {
            TellelinHelper.safeRefreshMDMPolicies(context);
        }
    }

    @Override
    public void onError(Context context, String errorId) {
        logger.i("Received error: " + errorId);
        AnalyticsHelper.sendCustomEvent("GCM", "gcmError");
        GCM.replyRegistrationId("", 1);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        logger.i("Received recoverable error: " + errorId);
        // The superclass's result is returned unchanged; only logging is added.
        return super.onRecoverableError(context, errorId);
    }

}
