/*
 * Runs a periodic device check-in job. Each run evaluates DeviceChecksTriggers and, only when they
 * pass, records an analytics event and starts the kernel service through TellelinHelper.
 * scheduleJob reuses the first pending request under the public tag constant. Otherwise it
 * schedules one with a period in minutes and a five-minute flex. cancelJobs removes every request
 * under that tag.
 */
package com.pelvaro.work.job;

import android.content.Context;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.job.actions.DeviceChecksTriggers;
import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.monitor.Monitor;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class DeviceCheckinJob extends Job {

    private static Logger logger = Logger.getLogger(DeviceCheckinJob.class.getSimpleName());

    /**
     * Returns SUCCESS whether or not the checks pass, so a failed check does not count as a job
     * failure.
     */
    @Override
    protected Result onRunJob(Params params) {
        logger.i("onRunJob called..." + params.getId());

        Context context = Monitor.getAppContext();
        DeviceChecksTriggers checksTriggers = new DeviceChecksTriggers();
        // special conditions, if checks are not passed, then don't checkin/do anything
        if (checksTriggers.checkTriggers(context)) {
            connectToXMS(context);
        }
        return Result.SUCCESS;
    }

    /**
     * Connects to Citrix server
     *
     * @param context application context
     */
    private void connectToXMS(Context context) {
        // The analytics event is sent before the service start is requested, so it is recorded
        // even if starting the service throws.
        logger.i("connectToXMS called...");
        AnalyticsHelper.sendCustomEvent("SecurityPolicy", "DeviceCheckin");
        TellelinHelper.startKernelService(context);
    }

    /**
     * Takes the period in minutes, so 30 becomes 1800000 ms with a flex of 300000 ms. When a
     * request already exists, its id is returned and the new period is not applied.
     */
    public static int scheduleJob(long duration) {

        logger.i(" schedule Job called with period : " + duration);
        int jobId = -1;
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER);
        if (!jobs.isEmpty()) {
            jobId = jobs.iterator().next().getJobId();
            logger.i(" schedule Job already exists, returning it : " + jobId + " , is finished : " + jobs.toString());
            logger.i(" " + JobManager.instance().getJobRequest(jobId).isPeriodic() + "," + JobManager.instance().getJobRequest(jobId).getFlexMs());
        } else {
            jobId = new JobRequest.Builder(INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(duration), TimeUnit.MINUTES.toMillis(5)) // flex
                    .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
            logger.i(" schedule a new Jobid : " + jobId);
        }
        return jobId;
    }

    /**
     * Serves as the tag for lookup, scheduling and cancellation of this job.
     */
    public static final String INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER = "INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER";

    public static void cancelJobs() {
        logger.i(" cancel existing jobs");
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(DeviceCheckinJob.INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER);
        if (jobs.isEmpty()) {
            logger.i(" No jobs to cancel");
        } else {
            int cancelledJotCount = JobManager.instance().cancelAllForTag(DeviceCheckinJob.INTENT_DEVICE_CHECKIN_VIA_JOBSCHEDULER);
            logger.i(" canceled job count =" + cancelledJotCount);
        }
    }
}
