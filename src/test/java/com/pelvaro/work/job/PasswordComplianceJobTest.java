package com.pelvaro.work.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.EMM.AndroidWork.AndroidWorkPasswordComplianceIntentService;
import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * V3: the password-compliance job, scheduled as the app schedules it and run by the job library
 * through the JobCreator that Monitor registers: it hands the check to the compliance service only
 * when the app owns the work profile or the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordComplianceJobTest {

    /** What the platform's job service does when the job's time comes. */
    private static Job.Result runWhenDue(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("PasswordComplianceJobTest"), jobId);
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    private static boolean complianceServiceQueued(Context context) {
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            if (job.getService().getClassName().equals(AndroidWorkPasswordComplianceIntentService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void handsTheCheckToTheComplianceServiceOnlyForAWorkProfileOwner() {
        Context context = RuntimeEnvironment.getApplication();

        assertEquals(Job.Result.FAILURE, runWhenDue(context, AndroidWorkPasswordComplianceJob.scheduleOneTimeJob()));
        assertEquals(false, complianceServiceQueued(context));

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setProfileOwner(new ComponentName(context, AdminFunction.class));
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, AndroidWorkPasswordComplianceJob.scheduleJob(60)));
        assertTrue(complianceServiceQueued(context));
    }
}
