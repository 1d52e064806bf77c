/*
 * Runs SafetyNet attestation as a job when the setting is enabled and certificates are present,
 * under a periodic tag and a one-time tag. scheduleJob does not look for an existing request and
 * relies on setUpdateCurrent to replace any pending one. cancelJobs clears both tags.
 */
package com.pelvaro.work.job;

import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.log.Logger;
import com.pelvaro.work.security.SafetyNetAttestation;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.tellelin.certificate.Cert;
import com.tellelin.monitor.Monitor;

import java.util.Set;
import java.util.concurrent.TimeUnit;

public class SafetyNetAttestJob extends Job {

    private static Logger m_logger = Logger.getLogger(SafetyNetAttestJob.class.getSimpleName());

    /**
     * A run that skips attestation, because it is disabled or certificates are missing, still
     * returns SUCCESS, as does one where attest is called.
     */
    @Override
    protected Result onRunJob(Params params) {
        m_logger.i("onRunJob called..." + params.getId());
        //always treat as success incase of failure
        if (WorkUtils.isSafetyNetAttestEnabled(Monitor.getAppContext()) && Cert.haveCerts(Monitor.getAppContext())) {
            SafetyNetAttestation safetyNetAttestObj = new SafetyNetAttestation(Monitor.getAppContext());
            safetyNetAttestObj.attest();
        }
        return Result.SUCCESS;
    }

    /**
     * Default period in hours; passed to scheduleJob, it becomes 86400000 ms.
     */
    public static final int DEFAULT_SCHEDULE = 24; //hours
    private static final String SAFETYNET_ATTEST_JOB_TAG = "safetynet_attest_job";
    private static final String SAFETYNET_ATTEST_ONE_TIME_JOB_TAG = "safetynet_attest_one_time_job";

    /**
     * Converts hours to milliseconds with a five-minute flex, so 24 gives 86400000 ms. Each call
     * schedules anew, cancelling any request pending under the periodic tag.
     */
    public static int scheduleJob(long duration /* In hours */) {
        m_logger.i(" schedule Job called with period : " + duration + " hours");
        int jobId = new JobRequest.Builder(SAFETYNET_ATTEST_JOB_TAG)
                .setPeriodic(TimeUnit.HOURS.toMillis(duration), TimeUnit.MINUTES.toMillis(5)) // flex
                .setRequiredNetworkType(JobRequest.NetworkType.ANY)
                .setUpdateCurrent(true)
                .build()
                .schedule();
        m_logger.i(" schedule a new Jobid : " + jobId);
        return jobId;
    }

    public static void cancelJobs() {
        m_logger.i(" cancel existing jobs");
        Set<JobRequest> jobs = JobManager.instance().getAllJobRequestsForTag(SafetyNetAttestJob.SAFETYNET_ATTEST_JOB_TAG);
        if (jobs.isEmpty()) {
            m_logger.i(" No jobs to cancel");
        } else {
            int cancelledJotCount = JobManager.instance().cancelAllForTag(SafetyNetAttestJob.SAFETYNET_ATTEST_JOB_TAG);
            m_logger.i(" canceled job count =" + cancelledJotCount);
        }
        // The one-time tag is cancelled whether or not anything is pending, and its count is not
        // logged.
        JobManager.instance().cancelAllForTag(SAFETYNET_ATTEST_ONE_TIME_JOB_TAG);
    }

    /**
     * Schedules attestation with an exact 10 ms delay, replacing any one-time request still
     * pending.
     */
    public static int scheduleOneTimeJob() {
        m_logger.d("scheduleOneTimeJob");
        int jobId = new JobRequest.Builder(SAFETYNET_ATTEST_ONE_TIME_JOB_TAG)
                .setExact(10)
                .setUpdateCurrent(true)
                .build()
                .schedule();

        m_logger.d("schedule a new one time for location  Jobid : " + jobId);

        return jobId;
    }
}
