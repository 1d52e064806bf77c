/*
 * Starts KernelService through enqueueWork with an intent tagged by the caller, adding a boolean
 * extra for each of four recognised tags.
 */
package com.pelvaro.work.job;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.tellelin.communication.KernelService;

public class KernelServiceHelper {

    private static Logger logger = Logger.getLogger(KernelServiceHelper.class.getSimpleName());
    public static final String KERNEL_SERVICE_START_TAG = "tag";

    /**
     * Always returns true, so the result does not report whether the work was accepted.
     */
    public static boolean startForTask(Context context, String tag) {
        Intent intent = new Intent(context, KernelService.class);
        Intent intentWithExtras = readyIntentForTask(intent, tag);
        KernelService.enqueueWork(context, intentWithExtras);
        return true;
    }

    /**
     * Stores the tag under KERNEL_SERVICE_START_TAG, then sets wakeup, up, down or notifyAdmin to
     * true for the matching tag. Any other tag gets only the tag extra, and a null tag throws
     * NullPointerException at the switch. The intent passed in is changed and returned.
     */
    private static Intent readyIntentForTask(Intent intent, String tag) {

        intent.putExtra(KERNEL_SERVICE_START_TAG, tag);
        switch (tag) {
            case "kernel_service_job_wakeup":
                logger.i("Adding wakeup extra");
                intent.putExtra("wakeup", true);
                break;

            case "kernel_service_job_up":
                logger.i("Adding up extra");
                intent.putExtra("up", true);
                break;

            case "kernel_service_job_down":
                logger.i("Adding down extra");
                intent.putExtra("down", true);
                break;

            case "kernel_service_job_notify_admin_disabled":
                logger.i("Adding notify admin extra");
                intent.putExtra("notifyAdmin", true);
                break;
        }
        return intent;
    }
}
