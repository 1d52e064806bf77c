package com.pelvaro.work.job;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.security.GenericSecretVault;
import com.tellelin.communication.KernelService;
import com.tellelin.configuration.AdminFunction;
import com.tellelin.start.DeviceVaults;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/**
 * The jobs' tests' enrolled install whose KernelService, started as the app starts it for a connect,
 * keeps the command channel to the management server stand-in (as KernelServiceConnectTest sets it
 * up); stop() stops the service as the app does and waits for its communication thread to end.
 */
final class ConnectedAgent {

    final ManagementServerStandIn server;
    private final ServiceController<KernelService> controller;
    private final Thread communication;

    ConnectedAgent(Context context) throws Exception {
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, AdminFunction.class));
        WorkUtils.setMDMEnrolled(context, true);
        context.getSharedPreferences("FileConn", Context.MODE_PRIVATE).edit()
                .putString("ip", "127.0.0.1").putInt("port", server.getPort()).putString("path", "/zdm")
                .putBoolean("usePortSSL", false).putBoolean("useCert", false).commit();
        context.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .putInt("AlwaysOn", 1).putInt("pingDelay", 1).commit();
        KernelService.configChanged = true;
        DeviceVaults.setUp(context);
        GenericSecretVault.setStringValue(context, "username", "alice");
        KernelServiceHelper.startForTask(context, "kernel_service_job_up");
        controller = Robolectric.buildService(KernelService.class, shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService()).create();
        // the service's communication thread (package-private)
        Field thread = KernelService.class.getDeclaredField("communicationThread");
        thread.setAccessible(true);
        communication = (Thread) thread.get(controller.get());
        controller.startCommand(0, 1);
        assertNotNull("the command channel", server.channelRequests.poll(60, TimeUnit.SECONDS));
        assertNotNull("a ping", server.pings.poll(30, TimeUnit.SECONDS));
    }

    /** What the platform's job service does when the job's time comes. */
    static Job.Result runWhenDue(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("JobTest"), jobId);
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    void stop() throws Exception {
        controller.withIntent(new Intent().putExtra("down", true)).startCommand(0, 2);
        communication.join(30000);
        server.close();
    }
}
