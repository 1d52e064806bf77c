package com.pelvaro.work.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.service.ADSRefreshWakefulService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * V3: the discovery-refresh job, scheduled at an account's refresh interval (as account creation
 * schedules it), run by the job library through the app's job creator: it queues the
 * refresh service and records the refresh time.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRefreshJobTest {

    private static boolean refreshQueued(Context context) {
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(ADSRefreshWakefulService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void runsAtTheAccountsIntervalAndHandsOffTheRefresh() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long interval = TimeUnit.HOURS.toMillis(12); // an account's refreshInterval of 12 hours
        AdsRefreshAlarmJob.cancelJobs(); // as first-time use clears the jobs of an earlier account
        int jobId = AdsRefreshAlarmJob.schedulePeriodicJob(interval);
        assertEquals(TimeUnit.HOURS.toMillis(12), JobManager.instance().getJobRequest(jobId).getIntervalMs());
        // scheduling again keeps the one job
        assertEquals(jobId, AdsRefreshAlarmJob.schedulePeriodicJob(TimeUnit.MINUTES.toMillis(1)));

        long before = System.currentTimeMillis();
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("DiscoveryRefreshJobTest"), jobId);
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true), null));
        assertTrue(WorkUtils.getLastRefreshTime(context) >= before);
        assertTrue(refreshQueued(context));

        // a server interval below the platform's minimum is raised to it
        AdsRefreshAlarmJob.cancelJobs();
        int shortJob = AdsRefreshAlarmJob.schedulePeriodicJob(TimeUnit.MINUTES.toMillis(1));
        assertEquals(TimeUnit.MINUTES.toMillis(15), JobManager.instance().getJobRequest(shortJob).getIntervalMs());
    }
}
