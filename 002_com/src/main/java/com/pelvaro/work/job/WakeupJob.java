/*
 * Keeps a single exact job tagged "wakeup_job" that fires at the next connection time reported by
 * Schedule. When the job runs, it starts the kernel service only if the MDM setting allows
 * restarts. scheduleJob adds a request only when none exists, and it moves an existing one only
 * when asked to update.
 */
package com.pelvaro.work.job;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.configuration.MDMUtils;
import com.tellelin.configuration.Schedule;
import com.tellelin.monitor.Monitor;

import java.util.Locale;
import java.util.Set;

public class WakeupJob extends Job {
    private static final Logger logger = Logger.getLogger(WakeupJob.class.getSimpleName());

    public static void scheduleJob() {
        scheduleJob(false);
    }

    public static void scheduleJob(boolean update) {
        Context context = Monitor.getAppContext();

        // The value is in seconds: it is compared with MIN_INTERVAL / 1000 and multiplied by 1000
        // for setExact. For example, 60 s is raised to 900 s, which gives setExact(900,000 ms).
        long delay = Schedule.getNextConnectionTime(context);

        if (delay < JobRequest.MIN_INTERVAL / 1000) {
            logger.i("Delay is less that 15 min. Updating it to 15 min.");
            delay = JobRequest.MIN_INTERVAL / 1000;
        }

        logger.i("Schedule job called with delay: " + delay);

        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag("wakeup_job");
        // Only the first request in the set is looked at; without update, it keeps its old time
        // and only its id is logged.
        if (!jobs.isEmpty()) {

            JobRequest request = jobs.iterator().next();

            int jid = request.getJobId();

            if (update) {
                // cancelAndEdit drops the old request and builds one with the same tag and the new
                // exact time, and jid takes the new id.
                jid = request.cancelAndEdit()
                        .setExact(delay * 1000)
                        .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                        .setUpdateCurrent(true)
                        .build()
                        .schedule();
            }

            logger.i(String.format(Locale.US, "Schedule Job already exists, jobId: %d, was updated: %s, is finished: %s",
                                   jid, update, jobs.toString()));
        } else {

            int jid = new JobRequest.Builder("wakeup_job")
                    .setExact(delay * 1000)
                    .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();

            logger.i("Schedule a new jobId : " + jid);
        }
    }

    public static void cancelJobs() {
        logger.i("Cancel existing jobs");

        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag("wakeup_job");
        // Checking first only decides which log line is written; cancelAllForTag is called only
        // when requests exist.
        if (jobs.isEmpty()) {
            logger.i("No jobs to cancel");
        } else {
            int cancelledCount = JobManager.instance().cancelAllForTag("wakeup_job");
            logger.i("Canceled job count =" + cancelledCount);
        }
    }

    @Override
    protected Result onRunJob(Params params) {
        logger.i("onRunJob called..." + params.getId());

        Context context = Monitor.getAppContext();
        boolean startService = MDMUtils.isKernelServiceRestartEnabled(context);
        // The delay is read here only so it can be logged.
        long delay = Schedule.getNextConnectionTime(context);

        logger.i("Is Kernel service allowed to start: " + startService);
        logger.i("Delay is: " + delay);

        if (startService) {
            logger.i("Starting calling service from a scheduled job");
            KernelServiceHelper.startForTask(context, "kernel_service_job_up");
        }

        // Returns SUCCESS whether or not the service was started.
        return Result.SUCCESS;
    }
}
