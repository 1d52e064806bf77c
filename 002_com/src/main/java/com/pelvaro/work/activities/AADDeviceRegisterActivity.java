/*
 * Forwards an incoming ctxauth registration URI to AppManagementWorkerActivity, but only when the
 * aad.user.registration flag reports status 2. The worker intent comes from
 * verifyAndGetWorkerIntent, which reads the action from the URI and the store id from the default
 * account in the database. The activity finishes in every case, so it only passes the request on.
 */
package com.pelvaro.work.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelvaro.work.UICallbackActivity;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.Dao.Site;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.featureflag.FeatureFlagController;
import com.pelvaro.work.log.Logger;

import java.util.List;

public class AADDeviceRegisterActivity extends UICallbackActivity {
    private static final Logger logger = Logger.getLogger(AADDeviceRegisterActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.v("onCreate()");
        int status = FeatureFlagController.getFlagStatus("aad.user.registration");
        // Any status other than 2 skips forwarding entirely, and the activity still finishes
        // below.
        if (status == 2) {
            // A null result means the URI did not match or there is no default account, so nothing
            // is started.
            Intent res = verifyAndGetWorkerIntent(getIntent(), getApplicationContext());
            if (res != null) {
                startActivity(res);
            }
        } else {
            logger.d("AAD user registration feature flag not enabled.");
        }
        // Runs whether or not a worker intent was started, so this activity does not stay on the
        // back stack.
        finish();
    }

    /**
     * Verifies that the intent carries an AppManagementConstants#AAD_DEVICE_REGISTRATION_INTENT_SCHEME URI
     * for the app management host; if not, returns null.
     * Otherwise builds an intent for AppManagementWorkerActivity with the path action and the default
     * account's store id to continue AAD user registration, or returns null when there is no default account.
     */
    protected Intent verifyAndGetWorkerIntent(Intent intent, Context ctx) {

        logger.d("Proceed for verifyAndGetWorkerIntent ");

        if (intent != null && intent.getData() != null) {
            Uri uri = intent.getData();
            if (uri != null
                    && AppManagementConstants.AAD_DEVICE_REGISTRATION_INTENT_SCHEME.equals(uri.getScheme())
                    && AppManagementConstants.APP_MGMT_HOST.equals(uri.getHost())) {
                List<String> pathSegments = uri.getPathSegments();
                if (pathSegments == null || pathSegments.isEmpty()) {
                    return null;
                }
                String action = pathSegments.get(0);
                logger.d("Action received: " + action);
                Site account = SiteHelper.getDefaultAccount(AndroidDatabaseHelper.getHelper(ctx));
                if (account != null) {
                    Intent workerIntent = new Intent();
                    workerIntent.setAction(action);
                    logger.d("Calling AppManagementWorkerActivity to continue registration");
                    workerIntent.setClass(ctx, AppManagementWorkerActivity.class);
                    // The store id comes from the default account's m_serviceRecordId, not from a
                    // URI query parameter as in AppManagementActivity.
                    workerIntent.putExtra(AppManagementConstants.PARAM_STORE_ID, account.m_serviceRecordId);
                    return workerIntent;
                }
            }
        }
        return null;
    }
}
