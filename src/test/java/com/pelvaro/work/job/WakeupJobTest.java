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
import com.tellelin.configuration.Schedule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * V3: the wake-up job, scheduled as the connection alarm schedules it (at the next connection time,
 * never sooner than the job library allows) and run by the job library through the app's job
 * creator: it brings the communication service up, unless the service is to stay down. Once the device
 * has connected, the service moves the wake-up to the server's connection period.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeupJobTest {

    private static Job.Result runWhenDue(Application app) {
        JobProxy.Common common = new JobProxy.Common(app, new JobCat("WakeupJobTest"), wakeUp().getJobId());
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void wakesTheCommunicationServiceUnlessItIsToStayDown() {
        Application app = RuntimeEnvironment.getApplication();
        WakeupJob.cancelJobs();
        try {
            // never connected yet: due now, raised to the library's minimum
            WakeupJob.scheduleJob();
            assertEquals(JobRequest.MIN_INTERVAL, wakeUp().getStartMs());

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

    @Test
    public void aConnectionMovesTheWakeUpToTheServersPeriodOnlyWhenUpdated() {
        WakeupJob.cancelJobs();
        try {
            WakeupJob.scheduleJob(); // at the minimum, as before any connection
            // the server asked for a connection every hour, and the device just connected
            KernelService.alwaysOn = false;
            KernelService.connectEvery = 3600;
            KernelService.nextRequestedConnectionTime = 0; // and no connection at a set time
            Schedule.load(RuntimeEnvironment.getApplication()); // no connection windows set
            Schedule.setLastConnectionTime(RuntimeEnvironment.getApplication());

            WakeupJob.scheduleJob(); // the alarm: the job already scheduled stays as it is
            assertEquals(JobRequest.MIN_INTERVAL, wakeUp().getStartMs());
            WakeupJob.scheduleJob(true); // the service after connecting
            assertTrue(String.valueOf(wakeUp().getStartMs()), wakeUp().getStartMs() >= 3599000L && wakeUp().getStartMs() <= 3600000L);
            assertEquals(1, JobManager.instance().getAllJobRequestsForTag("wakeup_job").size());
        } finally {
            KernelService.alwaysOn = true;
            KernelService.connectEvery = 0;
            Schedule.lastConnectionTime = 0;
            KernelService.nextRequestedConnectionTime = 0;
            WakeupJob.cancelJobs();
        }
    }

    private static JobRequest wakeUp() {
        return JobManager.instance().getAllJobRequestsForTag("wakeup_job").iterator().next();
    }
}
