/*
 * Starts a bulk enrollment when this broadcast arrives. It reads the first row of the agent's
 * launch-parameter provider, stores the payload and app secret through BulkEnrollmentUtils, marks
 * enrollment pending and sends an analytics event. Provider reading and UI launch are caught
 * separately, so LauncherActivity is still started after a failed read.
 */
package com.tellelin.samsungmdm.be;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.activities.LauncherActivity;
import com.pelvaro.work.log.Logger;
import com.tellelin.samsungmdm.InternalVersion;

public class BulkEnrollmentReceiver extends BroadcastReceiver {

    static final Logger logger = Logger.getLogger("samsungmdm.be.BulkEnrollmentReceiver");

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.i("Bulk Enrollment Received intent " + intent);
        try {
            ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
            Uri uri = Uri.parse("content://com.sec.enterprise.knox.cloudmdm.smdms.provider/launchparam");

            Cursor c = contentResolver.query(uri, null, null, null, null);
            if (c != null) {
                try {
                    // Only the first row is used; with an empty cursor, getString throws, the
                    // outer catch logs it, and enrollment is not marked pending.
                    c.moveToFirst();
                    String payload = c.getString(c.getColumnIndex(BulkEnrollmentUtils.KEY_APP_PAYLOAD));
                    BulkEnrollmentUtils.setPayload(payload);
                    String appHiddenKey = c.getString(c.getColumnIndex(BulkEnrollmentUtils.KEY_APP_HIDDEN_KEY));
                    BulkEnrollmentUtils.setAppSecret(context, appHiddenKey);
                } finally {
                    c.close();
                }
                // Set after both values are stored; sendEnrollmentResult broadcasts a result only
                // while this flag is true, then clears it.
                BulkEnrollmentUtils.setEnrollmentPending(true);

                logger.i("Sending KME event ");
                AnalyticsHelper.sendCustomEvent("Enrollment",
                        "KME_Legacy",
                        "Version_" + InternalVersion.getSdkVersion(context));
            }
        } catch (Exception e) {
            logger.e("data retrieval failed", e);
        }

        try {
            Intent i = new Intent(context, LauncherActivity.class);
            // NEW_TASK lets a receiver's non-activity context start an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } catch (Exception e) {
            logger.e("could not start UI", e);
        }
    }
}
