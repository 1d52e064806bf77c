/*
 * Runs a background job, built on the android-job library's Job and JobManager, that refreshes
 * feature flags and then updates HTTP MDM endpoint availability. Static helpers schedule it under
 * two tags. One is a daily periodic request that needs a connected network and is reused if it
 * already exists. The other is a one-time request due almost at once with no network requirement.
 * cancelJobs removes pending requests under both tags.
 */
package com.pelvaro.work.featureflag;

import android.content.Context;

import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.communication.httpmdm.HttpMdmAvailability;
import com.tellelin.monitor.Monitor;

import java.util.Set;

@SuppressWarnings("unused")
public class FeatureFlagJob extends Job {
    private static Logger mLogger = Logger.getLogger(FeatureFlagJob.class);

    @Override
    protected Result onRunJob(final Params params) {
        mLogger.i("FeatureToggle: Fetching feature flags");
        Context context = Monitor.getAppContext();
        FeatureFlagController.getAllFeatureFlags(context);
        new HttpMdmAvailability(context.getApplicationContext()).updateEndPointAvailability();
        return Result.SUCCESS;
    }

    /**
     * Schedules the periodic flag refresh job, or returns the already scheduled one.
     *
     * @return jobId The ID that was used to schedule periodic flag refresh
     */
    public static int schedulePeriodicJob() {
        mLogger.d("FeatureToggle: schedulePeriodicJob");
        int jobId;
        // The tag is the key for finding, replacing and cancelling this request, so it must match
        // the tag used in cancelJobs.
        final Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag("job_scheduler_flag_refresh");
        // Only the first request in the tag's set is reused and its id returned; any other request
        // under the tag stays scheduled.
        if (!requests.isEmpty()) {
            final JobRequest jobRequest = requests.iterator().next();
            jobId = jobRequest.getJobId();
            mLogger.d6("schedule Job already exists, returning it : " + jobId + " , is finished : " + requests.toString());
            mLogger.d6(JobManager.instance().getJobRequest(jobId).isPeriodic() + "," + JobManager.instance().getJobRequest(jobId).getFlexMs());
        } else {
            // 86400000 ms is 24 hours. setUpdateCurrent(true) replaces a pending request with the
            // same tag, and enforced requirements keep the job from running without a connected
            // network.
            jobId = new JobRequest.Builder("job_scheduler_flag_refresh")
                    .setPeriodic(86400000L)
                    .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                    .setUpdateCurrent(true)
                    .setRequirementsEnforced(true)
                    .build()
                    .schedule();
            // An id below 1 is logged as a failure, but it is still returned to the caller.
            if (jobId >= 1) {
                mLogger.i("FeatureToggle: Job scheduler for feature flags created successfully");
            } else {
                mLogger.e("FeatureToggle: Failed to create Job scheduler for feature flags!!");
            }
            mLogger.d("Schedule a new Jobid : " + jobId);
        }
        return jobId;
    }

    public static int scheduleOneTimeJob() {
        mLogger.d("FeatureToggle: scheduleOneTimeJobForTask");
        // setExact(10L) asks for a run 10 ms from now, NetworkType.ANY adds no network condition,
        // and setUpdateCurrent replaces a pending one-time request instead of adding a second.
        int jobId = new JobRequest.Builder("job_scheduler_flag_refresh_once")
                .setExact(10L)
                .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                .setUpdateCurrent(true)
                .build()
                .schedule();
        mLogger.d("schedule a new one time Jobid : " + jobId);
        return jobId;
    }

    public static void cancelJobs() {
        int cancelledJobCount;
        mLogger.i("Cancel existing feature flag jobs");
        // The periodic tag is looked up only to choose what to log; the one-time tag below is
        // cancelled whether or not any requests exist.
        final Set<JobRequest> requests = JobManager.instance().getAllJobRequestsForTag("job_scheduler_flag_refresh");
        //cancel any previous flag update jobs

        if (requests.isEmpty()) mLogger.d("No jobs to cancel");
        else {
            cancelledJobCount = JobManager.instance().cancelAllForTag("job_scheduler_flag_refresh");
            mLogger.d6("canceled job count =" + cancelledJobCount);
        }

        JobManager.instance().cancelAllForTag("job_scheduler_flag_refresh_once"); //cancel any previous one time use flag jobs
    }

}
