package com.pelvaro.work.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.content.Intent;
import android.provider.Settings;

import com.melveren.npcommon.DynamicDataHandler;
import com.melveren.npcommon.ServicesEnumeration;
import com.melveren.npcommon.services.SecurityServiceHandler;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.communication.KernelService;

import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/**
 * V3: the factory-reset job, scheduled as the app schedules it and run by the job library through
 * the JobCreator that Monitor registers: it wipes the device only after a full wipe was pushed, and
 * answers the management server stand-in (on 127.0.0.1, over the command channel) that the wipe ran.
 */
@RunWith(RobolectricTestRunner.class)
public class FactoryResetJobTest {

    /** What the platform's job service does when the job's time comes. */
    private static Job.Result runWhenDue(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("FactoryResetJobTest"), jobId);
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    private ManagementServerStandIn server;
    private ServiceController<KernelService> controller;

    @After
    public void stop() throws Exception {
        if (controller != null) {
            controller.withIntent(new Intent().putExtra("down", true)).startCommand(0, 2);
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void answersTheServerThatTheWipeWasPerformed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, AdminFunction.class));
        // an enrolled install connected to the server's command channel, as KernelServiceConnectTest sets it up
        WorkUtils.setMDMEnrolled(context, true);
        context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putInt("port", server.getPort()).putString("path", "/zdm")
                .putBoolean("usePortSSL", false).putBoolean("useCert", false).commit();
        context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .putInt("AlwaysOn", 1).putInt("pingDelay", 1).commit();
        KernelService.configChanged = true;
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e81d4b607");
        SecretVaultUtil.checkAndPerformSecretVaultUpgrade(context);
        GenericSecretVault.setStringValue(context, "username", "alice");
        KernelServiceHelper.startForTask(context, "kernel_service_job_up");
        controller = Robolectric.buildService(KernelService.class, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()).create().startCommand(0, 1);
        assertNotNull("the command channel", server.channelRequests.poll(60, TimeUnit.SECONDS));
        assertNotNull("a ping", server.pings.poll(30, TimeUnit.SECONDS));

        WorkUtils.setFullWipePushed(context, true);
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, FactoryResetJob.scheduleOneTime()));

        DynamicDataHandler answer = server.received.poll(30, TimeUnit.SECONDS);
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
