/*
 * Background job that runs MDXAppIconUpgrade once for each queued work item, using job id 100 for
 * every enqueue. The boolean result is not checked, and a DeliveryServicesException is logged so
 * the job still finishes.
 */
package com.tellelin.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.pelvaro.work.deliveryservices.utilities.DeliveryServicesException;
import com.pelvaro.work.log.Logger;

public class MdxAppIconUpdateService extends JobIntentService {

    private static int JOB_ID = 100;
    /**
     * Logger reference.
     */
    private Logger logger = Logger.getLogger(getClass().getSimpleName());

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MdxAppIconUpdateService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        logger.d("onHandleWork called for MdxAppIconUpdateService");
        MDXAppIconUpgrade mdxAppIconUpgrade = new MDXAppIconUpgrade();
        try {
            // Passes the service itself as the Context for the database and package manager
            // lookups.
            mdxAppIconUpgrade.handleUpgrade(this);
        } catch (DeliveryServicesException e) {
            logger.e("Error updating app state", e);
        }
    }
}
