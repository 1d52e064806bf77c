/*
 * Runs the Android work password compliance check as a library-scheduled job. The job enqueues
 * AndroidWorkPasswordComplianceIntentService only when the app is profile owner or device owner.
 * Two tags are used: a periodic one, whose existing request scheduleJob reuses, and a one-time
 * one, which scheduleOneTimeJob schedules almost at once. cancelJobs looks only at the periodic
 * tag, so one-time requests stay pending.
 */
package com.pelvaro.work.job;

import android.content.Context;
import android.content.Intent;

import com.pelvaro.work.EMM.AndroidWork.AndroidWorkPasswordComplianceIntentService;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.log.Logger;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class AndroidWorkPasswordComplianceJob extends Job {

    private static Logger logger = Logger.getLogger(AndroidWorkPasswordComplianceJob.class);

    /**
     * Returns FAILURE without starting anything when the app manages neither a work profile nor
     * the device. Otherwise it enqueues the service and returns SUCCESS at once.
     */
    @Override
    protected Result onRunJob(Params params) {
        logger.i("Running AndroidWorkPasswordComplianceJob: " + params.getId());
        Context context = getContext();
        boolean isWorkProfileManager = EMMUtil.isProfileOwner(context) || EMMUtil.isDeviceOwner(context);
        if (!isWorkProfileManager) {
            return Result.FAILURE;
        }
        logger.i("Starting Android work password compliance intent service");
        Intent intent = new Intent(context, AndroidWorkPasswordComplianceIntentService.class);
        AndroidWorkPasswordComplianceIntentService.enqueueWork(context, intent);
        return Result.SUCCESS;
    }

    /**
     * Takes the period in minutes, so a duration of 60 becomes 3600000 ms with a five-minute flex.
     * If a request under the periodic tag already exists, its id is returned and the duration is
     * ignored.
     */
    public static int scheduleJob(long duration) {
        int jobId;
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(PASSCODE_COMPLIANCE_JOB);
        if (!jobs.isEmpty()) {
            jobId = jobs.iterator().next().getJobId();
            logger.d(" schedule Job already exists, returning it : " + jobId + " , is finished : " + jobs.toString());
            logger.d(" " + JobManager.instance().getJobRequest(jobId).isPeriodic() + "," + JobManager.instance().getJobRequest(jobId).getFlexMs());
        } else {
            jobId = new JobRequest.Builder(PASSCODE_COMPLIANCE_JOB)
                    .setPeriodic(TimeUnit.MINUTES.toMillis(duration), TimeUnit.MINUTES.toMillis(5)) // flex
                    .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                    .setUpdateCurrent(true)
                    .build()
                    .schedule();
            logger.d(" schedule a new Jobid : " + jobId);
        }
        return jobId;
    }

    /**
     * The exact delay is 10 ms, and setUpdateCurrent replaces any request still pending under the
     * one-time tag, so repeated calls leave a single pending request.
     */
    public static int scheduleOneTimeJob() {
        int jobId = new JobRequest.Builder(PASSCODE_COMPLIANCE_JOB_ONETIME)
                .setExact(10)
                .setUpdateCurrent(true)
                .build()
                .schedule();

        logger.d("schedule a new one time for android password compliance service Jobid : " + jobId);

        return jobId;
    }

    private static final String PASSCODE_COMPLIANCE_JOB = "passcode_compliance_job";
    private static final String PASSCODE_COMPLIANCE_JOB_ONETIME = "passcode_compliance_job_ontime";

    /**
     * Only the periodic tag is checked and cancelled here; requests under the one-time tag are not
     * touched.
     */
    public static void cancelJobs() {
        logger.i(" cancel existing jobs");
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(AndroidWorkPasswordComplianceJob.PASSCODE_COMPLIANCE_JOB);
        if (jobs.isEmpty()) {
            logger.d(" No jobs to cancel");
        } else {
            int cancelledJotCount = JobManager.instance().cancelAllForTag(AndroidWorkPasswordComplianceJob.PASSCODE_COMPLIANCE_JOB);
            logger.d(" canceled job count =" + cancelledJotCount);
        }
    }
}
