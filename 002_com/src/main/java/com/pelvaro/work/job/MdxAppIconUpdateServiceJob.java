/*
 * Starts MdxAppIconUpdateService from a one-time job scheduled with an exact 10 ms delay.
 * Scheduling replaces any request still pending under the tag, and cancelJobs removes every
 * request under it.
 */
package com.pelvaro.work.job;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.monitor.Monitor;
import com.tellelin.service.MdxAppIconUpdateService;

public class MdxAppIconUpdateServiceJob extends Job {
    private final static Logger logger = Logger.getLogger(MdxAppIconUpdateServiceJob.class.getSimpleName());

    // one time job
    static final String MDXAPP_ICON_UPDATE_SERVICE_JOB_ONETIME = "mdxapp_iconupdate_service_job_onetime";

    public static int scheduleOneTimeJob() {
        int jobId = new JobRequest.Builder(MDXAPP_ICON_UPDATE_SERVICE_JOB_ONETIME)
                .setExact(10)
                .setUpdateCurrent(true)
                .build()
                .schedule();

        logger.d("schedule a new one time for MdxAppIconUpdateService  Jobid : " + jobId);
        return jobId;
    }

    /**
     * Cancels by tag without checking first; the logged count is zero when nothing was pending.
     */
    public static void cancelJobs() {
        logger.i("cancel existing jobs");
        int cancelledJotCount = JobManager.instance().cancelAllForTag(MDXAPP_ICON_UPDATE_SERVICE_JOB_ONETIME);
        logger.i("Cancelled " + cancelledJotCount + " jobs");
    }

    /**
     * Uses the application context from Monitor rather than the job's own, and returns SUCCESS
     * once the work is enqueued.
     */
    @Override
    protected Result onRunJob(Params params) {
        logger.d("On Run job called from MdxAppIconUpdateServiceJob, starting the service");
        Context context = Monitor.getAppContext();
        Intent intent = new Intent(context, MdxAppIconUpdateService.class);
        MdxAppIconUpdateService.enqueueWork(context, intent);
        return Result.SUCCESS;
    }
}
