/*
 * Schedules a periodic background job that, on each run, hands work to a refresh service through
 * an intent and records the time of that run. schedulePeriodicJob creates the job only when none
 * with the tag exists, so repeated calls reuse the first job found. cancelJobs removes every job
 * carrying that tag.
 */
package com.pelvaro.work.job;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.monitor.Monitor;
import com.tellelin.service.ADSRefreshWakefulService;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AdsRefreshAlarmJob extends Job {

    private static Logger logger = Logger.getLogger(AdsRefreshAlarmJob.class.getSimpleName());

    /**
     * Returns SUCCESS without checking the outcome of the enqueued work, and stores the refresh
     * time when the work is enqueued, not when the refresh finishes.
     */
    @Override
    protected Result onRunJob(Params params) {
        logger.d("On Run Job called");
        Context context = Monitor.getAppContext();
        Intent intent = new Intent(context, ADSRefreshWakefulService.class);
        ADSRefreshWakefulService.enqueueWork(context, intent);
        WorkUtils.setLastRefreshTime(context, System.currentTimeMillis());
        return Result.SUCCESS;
    }

    // ads refresh job
    static final String ADS_REFRESH_ALARM_JOB = "ads_refresh_alarm_job";

    public static int schedulePeriodicJob(long refreshInterval) {
        // Any interval shorter than the library's minimum period is raised to that minimum before
        // the job is built.
        if (refreshInterval < JobRequest.MIN_INTERVAL) {
            refreshInterval = JobRequest.MIN_INTERVAL; // job schedule minimum delta
        }
        if (refreshInterval == -1) {
            refreshInterval = 3 * 60 * 60 * 1000 * 24; // 3 hours * 24 = 72 hrs
        }

        logger.d("Refresh Interval" + refreshInterval);
        int jobId = -1;
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(ADS_REFRESH_ALARM_JOB);
        // An existing job's id is returned unchanged, so a different refreshInterval passed here
        // does not alter the schedule already in place.
        if (!jobs.isEmpty()) {
            jobId = jobs.iterator().next().getJobId();
            logger.d1(" schedule Job already exists, returning it : " + jobId + " , is finished : " + jobs.toString());
            logger.d1(" " + JobManager.instance().getJobRequest(jobId).isPeriodic() + "," + JobManager.instance().getJobRequest(jobId).getFlexMs());
        } else {
            // The five-minute flex lets each run happen up to five minutes before its period ends.
            // setUpdateCurrent makes this request replace a pending one with the same tag.
            jobId = new JobRequest.Builder(ADS_REFRESH_ALARM_JOB)
                    .setPeriodic(refreshInterval, TimeUnit.MINUTES.toMillis(5)) // flex
                    .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
            logger.i(" schedule a new Jobid : " + jobId);
        }
        return jobId;
    }

    public static void cancelJobs() {
        logger.i(" cancel existing jobs");
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(AdsRefreshAlarmJob.ADS_REFRESH_ALARM_JOB);
        // The empty check only chooses which message to log; cancelAllForTag returns how many
        // requests it cancelled.
        if (jobs.isEmpty()) {
            logger.i(" No jobs to cancel");
        } else {

            int cancelledJotCount = JobManager.instance().cancelAllForTag(AdsRefreshAlarmJob.ADS_REFRESH_ALARM_JOB);
            logger.i(" canceled job count =" + cancelledJotCount);
        }
    }

}
