package com.pelvaro.work.job;

import static com.pelvaro.work.job.ConnectedAgent.runWhenDue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.pelvaro.work.common.WorkUtils;
import com.tellelin.configuration.AdminFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * V3: the factory-reset job, scheduled as the app schedules it and run by the job library through
 * the JobCreator that Monitor registers: it wipes the device only after a full wipe was pushed, and
 * answers the management server stand-in (on 127.0.0.1, over the command channel) that the wipe ran.
 */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetJobTest {

    private ConnectedAgent agent;

    @After
    public void stop() throws Exception {
        if (agent != null) {
            agent.stop();
        }
        FactoryResetJob.cancelJobs(); // the job library's requests outlive the test
    }

    @Test
    public void answersTheServerThatTheWipeWasPerformed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        agent = new ConnectedAgent(context);

        WorkUtils.setFullWipePushed(context, true);
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, FactoryResetJob.scheduleOneTime()));

        DynamicDataHandler answer = agent.server.received.poll(30, TimeUnit.SECONDS);
        assertNotNull("the wipe's answer", answer);
        assertEquals(ServicesEnumeration.SECURITY, answer.getServiceId());
        assertEquals(0L, ((SecurityServiceHandler) answer.getDataHandler()).getCmdList().get(0).getReturnCode());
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
