/*
 * Wipes the device as a one-time delayed job, but only if the full-wipe command is recorded as
 * pushed when the job runs. The stored setting also decides whether the SD card is wiped.
 * scheduleOneTime replaces any pending request under the tag, and cancelJobs removes them.
 */
package com.pelvaro.work.job;

import android.content.Context;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.configuration.AdminUtil;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class FactoryResetJob extends Job {

    private static Logger logger = Logger.getLogger(FactoryResetJob.class);

    /**
     * Rechecks the pushed flag at run time, so clearing it before the window opens turns the run
     * into a FAILURE with no wipe.
     */
    @Override
    protected Result onRunJob(Params params) {
        logger.i("Running Factory Reset job: " + params.getId());
        Context context = getContext();
        if (!WorkUtils.isFullWipePushed(context)) {
            logger.i("Full wipe is not pushed. Do not run the job");
            return Result.FAILURE;
        }
        AdminUtil.wipe(context, WorkUtils.shouldFullWipeWipeSdCard(context), logger);
        return Result.SUCCESS;
    }

    public static int scheduleOneTime() {
        // The job may start between 15 and 20 minutes (900000 to 1200000 ms) after scheduling,
        // with no particular network required.
        int jobId = new JobRequest.Builder(FACTORY_RESET_JOB)
                .setExecutionWindow(TimeUnit.MINUTES.toMillis(15), TimeUnit.MINUTES.toMillis(20))
                .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                .setUpdateCurrent(true)
                .build()
                .schedule();

        logger.i("scheduled for factory_reset_job job id: " + jobId);
        return jobId;
    }

    private static final String FACTORY_RESET_JOB = "factory_reset_job";

    public static void cancelJobs() {
        logger.i(" cancel existing jobs");
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(FactoryResetJob.FACTORY_RESET_JOB);
        if (jobs.isEmpty()) {
            logger.d(" No jobs to cancel");
        } else {
            int cancelledJotCount = JobManager.instance().cancelAllForTag(FactoryResetJob.FACTORY_RESET_JOB);
            logger.d(" canceled job count =" + cancelledJotCount);
        }
    }
}
