/*
 * Hands an Intent to UpgradeService's work queue from a one-off job. The Intent is kept only in a
 * static field rather than in the job request, so each scheduling call overwrites it, and the run
 * uses whatever was stored last.
 */
package com.pelvaro.work.job;

import android.content.Intent;

import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.monitor.Monitor;
import com.tellelin.service.UpgradeService;

public class UpgradeServiceJob extends Job {
    private static Logger logger = Logger.getLogger(UpgradeServiceJob.class.getSimpleName());
    private static Intent intent;

    /**
     * setExact(10L) asks for a run about 10 ms later, and setUpdateCurrent replaces a pending
     * request with the same tag.
     */
    public static int scheduleOneTimeJob(final Intent intent) {
        UpgradeServiceJob.intent = intent;

        int jid = new JobRequest.Builder("upgrade_service_job_onetime")
                .setExact(10L)
                .setUpdateCurrent(true)
                .build()
                .schedule();
        logger.d("schedule a new one time for upgrade service Jobid : " + jid);
        return jid;
    }

    public static void cancelJobs() {
        logger.i("cancel existing jobs");
        int cancelledCount = JobManager.instance().cancelAllForTag("upgrade_service_job_onetime");
        logger.i("Cancelled " + cancelledCount + " jobs");
    }

    @Override
    protected Result onRunJob(Params params) {
        // Always reports SUCCESS, so the job library does not retry a failed enqueue.
        UpgradeService.enqueueWork(Monitor.getAppContext(), UpgradeServiceJob.intent);
        return Result.SUCCESS;
    }
}
