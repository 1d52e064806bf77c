package com.pelvaro.work.job;

import static org.junit.Assert.assertEquals;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * V3: the device check-in job, scheduled at the account's device poll period as the account update
 * schedules it and run by the job library through the app's job creator: a device that fails a
 * security check (here the app is not its device admin) checks in with the server at once, by
 * bringing the communication service up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceCheckinJobTest {

    @Test
    public void aDeviceThatFailsItsChecksChecksIn() {
        Application app = RuntimeEnvironment.getApplication();
        DeviceCheckinJob.cancelJobs();
        int jobId = DeviceCheckinJob.scheduleJob(30); // a poll period of 30 minutes
        JobRequest request = JobManager.instance().getJobRequest(jobId);
        assertEquals(TimeUnit.MINUTES.toMillis(30), request.getIntervalMs());
        assertEquals(TimeUnit.MINUTES.toMillis(5), request.getFlexMs());
        // a new period keeps the job already scheduled
        assertEquals(jobId, DeviceCheckinJob.scheduleJob(60));

        shadowOf(app).clearStartedServices();
        JobProxy.Common common = new JobProxy.Common(app, new JobCat("DeviceCheckinJobTest"), jobId);
        assertEquals(Job.Result.SUCCESS, common.executeJobRequest(common.getPendingRequest(true, true), null));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
        assertEquals("kernel_service_job_up", started.getStringExtra(KernelServiceHelper.KERNEL_SERVICE_START_TAG));
        assertTrue(started.getBooleanExtra("up", false));
        DeviceCheckinJob.cancelJobs();
    }
}
