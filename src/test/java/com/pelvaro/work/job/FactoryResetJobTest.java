package com.pelvaro.work.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * V3: the factory-reset job, scheduled as the app schedules it and run by the job library through
 * the JobCreator that Monitor registers: it wipes the device only after a full wipe was pushed.
 */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetJobTest {

    /** What the platform's job service does when the job's time comes. */
    private static Job.Result runWhenDue(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("FactoryResetJobTest"), jobId);
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void wipesTheDeviceOnlyAfterAFullWipeWasPushed() {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(context, AdminFunction.class);
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setDeviceOwner(admin);

        assertEquals(Job.Result.FAILURE, runWhenDue(context, FactoryResetJob.scheduleOneTime()));
        assertEquals(0L, shadowOf(dpm).getWipeCalledTimes());

        WorkUtils.setFullWipePushed(context, true);
        int jobId = FactoryResetJob.scheduleOneTime();
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, jobId));
        assertEquals(1L, shadowOf(dpm).getWipeCalledTimes());
        // The wipe schedules a fresh reset request, in case the device survives it.
        assertFalse(JobManager.instance().getAllJobRequestsForTag("factory_reset_job").isEmpty());
    }
}
