package com.pelvaro.work.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.tellelin.communication.KernelService;
import com.tellelin.configuration.MDMUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * V3: the wake-up job, scheduled as the connection alarm schedules it (at the next connection time,
 * never sooner than the job library allows) and run by the job library through the app's job
 * creator: it brings the communication service up, unless the service is to stay down.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeupJobTest {

    private static Job.Result runWhenDue(Application app) {
        JobRequest request = JobManager.instance().getAllJobRequestsForTag("wakeup_job").iterator().next();
        JobProxy.Common common = new JobProxy.Common(app, new JobCat("WakeupJobTest"), request.getJobId());
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void wakesTheCommunicationServiceUnlessItIsToStayDown() {
        Application app = RuntimeEnvironment.getApplication();
        WakeupJob.cancelJobs();
        try {
            // never connected yet: due now, raised to the library's minimum
            WakeupJob.scheduleJob();
            assertEquals(JobRequest.MIN_INTERVAL, JobManager.instance().getAllJobRequestsForTag("wakeup_job").iterator().next().getStartMs());

            shadowOf(app).clearStartedServices();
            assertEquals(Job.Result.SUCCESS, runWhenDue(app));
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
            assertTrue(started.getBooleanExtra("up", false));

            MDMUtils.enableKernelServiceRestart(app, false);
            WakeupJob.scheduleJob();
            assertEquals(Job.Result.SUCCESS, runWhenDue(app));
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            MDMUtils.enableKernelServiceRestart(app, true);
            WakeupJob.cancelJobs();
        }
    }
}
