/*
 * Decides whether to show a non-cancelable dialog that points the user to the receiver app, and
 * shows it from the store path. That path needs three things: the profile's mobileAppAggregation
 * column must equal 1, the receiver must not be both installed and logged in with secure storage,
 * and more than a day must have passed since the last showing. It records the show time before
 * building the dialog. displayWorkspaceDialogAtFTU only returns a decision: it reads the
 * aggregation value from WorkUtils and skips the timer.
 */
package com.pelvaro.work.xmhl;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.annotation.VisibleForTesting;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.customviews.CustomDialog;
import com.pelvaro.work.database.AndroidDatabaseHelper;
import com.pelvaro.work.database.helpers.SiteHelper;
import com.pelvaro.work.log.Logger;
import com.pelvaro.xmhl.Info;
import com.pelvaro.xmhl.XmhlApi;

import java.util.concurrent.TimeUnit;

public class FrontDoorUtility {

    private static final String TAG = FrontDoorUtility.class.getSimpleName();

    private static final Logger logger = Logger.getLogger(FrontDoorUtility.class.getSimpleName());

    public static final String RECEIVER_LAUNCHER_ACTIVITY = "com.pelvaro.client.Receiver.ui.activities.ReceiverLauncherActivity";

    /**
     * Minimum gap between store dialogs, in days; hasDialogTimerExpired turns it into
     * milliseconds, so 1 gives 86,400,000 ms.
     */
    @VisibleForTesting
    protected static final int GO_TO_WORKSPACE_DIALOG_FREQUENCY = 1;

    public void displayWorkspaceDialogInStore(Context context, int profileId) {
        // Short-circuit order means the database query always runs, while the receiver lookup and
        // timer check run only if the earlier conditions pass.
        if (isMobileAppAggregationEnabled(context, profileId, new SiteHelper())
                && !isValidReceiverInstalledAndLoggedIn(context)
                && hasDialogTimerExpired(context)) {
            // Set last displayed time to current system time.
            WorkUtils.setFrontDoorDialogLastShownTime(context, System.currentTimeMillis());
            logger.d(TAG, "Updating Workspace dialog last shown time.");
            AnalyticsHelper.sendCustomEvent("FrontDoor", "ReceiverDialog");
            
            CustomDialog.CustomDialogListener customDialogListener =
                    new CustomDialog.CustomDialogListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }

                @Override
                public void onDialogCanceled() {
                }
            };

            CustomDialog dialog = new CustomDialog(context, null, null, null, null,
                    null, -1, CustomDialog.CUSTOM_DIALOG_LAYOUT_OPTION.FRONTDOOR_GO_TO_WORKSPACE_LAYOUT, customDialogListener, false);
            dialog.setCancelable(false);
            dialog.show();
            // The receiver info is fetched again here to pick the dialog variant. A null result or
            // a missing install gives 1. An install without secure storage gives 3. Anything else
            // gives 2.
            Info.ReceiverInfo receiverInfo = XmhlApi.getReceiverInfo(context);
            // 1: not installed, 3: secure storage not available, 2: not logged in
            if(receiverInfo == null || !receiverInfo.isInstalled){
                dialog.setupFrontDoorDialogViews(null, 1);
            } else if(!receiverInfo.isSecureStorageAvailable) {
                dialog.setupFrontDoorDialogViews(null, 3);
            } else {
                dialog.setupFrontDoorDialogViews(null, 2);
            }
        }
    }

    @VisibleForTesting
    public boolean isMobileAppAggregationEnabled(Context context, int profileId, SiteHelper siteHelper) {
        AndroidDatabaseHelper dbHelper = AndroidDatabaseHelper.getHelper(context);
        // Starts at 0, so a null cursor or a profile with no row counts as disabled.
        int mobileAppAggregation = 0;
        Cursor cursor = siteHelper.getProfileWithColumnsNonStatic(dbHelper, profileId, new String[] {"_id", "mobileAppAggregation"});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The column index is looked up within the two-column projection requested above.
                mobileAppAggregation = cursor.getInt(cursor.getColumnIndex("mobileAppAggregation"));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        logger.d(TAG, "Mobile app aggregation value: " + mobileAppAggregation);

        return mobileAppAggregation == 1;
    }

    /**
      * Checks that a valid receiver is installed and that the user has logged in.
      *
      * It is possible for this function to return false if the receiver is installed
      * but the user has not logged in yet.
      *
      * @param context Context   Current context
      * @return boolean True if valid receiver is installed else false.
      */
     @VisibleForTesting
     public boolean isValidReceiverInstalledAndLoggedIn(Context context) {

         Info.ReceiverInfo receiverInfo = XmhlApi.getReceiverInfo(context);
         // All three flags must be true; a null info counts as not ready, so the store dialog can
         // still show.
         if (receiverInfo != null
                 && receiverInfo.isInstalled
                 && receiverInfo.isLoggedIn
                 && receiverInfo.isSecureStorageAvailable) {
                return true;
         }
         return false;
     }

    @VisibleForTesting
    protected boolean hasDialogTimerExpired(Context context) {
        long currentTime = System.currentTimeMillis();
        long lastDisplayedTime = WorkUtils.getFrontDoorDialogLastShownTime(context);
        // Example: if the dialog was last shown 90,000,000 ms ago, that exceeds 86,400,000, so the
        // result is true. A gap of exactly one day returns false.
        return (currentTime - lastDisplayedTime) > TimeUnit.DAYS.toMillis(GO_TO_WORKSPACE_DIALOG_FREQUENCY);
    }
    
    public boolean displayWorkspaceDialogAtFTU(Context context) {
    	// There is no profile query and no timer here. The result is true only when the stored
    	// value is 1 and the receiver is not fully ready, and the caller must act on it.
    	if(WorkUtils.getMobileAppAggregationValue(context) == 1 && !isValidReceiverInstalledAndLoggedIn(context)){
    		return true;
    		}
    	else 
    		return false;
    }
    
}
