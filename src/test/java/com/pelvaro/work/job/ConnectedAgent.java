package com.pelvaro.work.job;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.security.GenericSecretVault;
import com.pelvaro.work.security.SecretVaultUtil;
import com.tellelin.communication.KernelService;
import com.tellelin.configuration.AdminFunction;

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
        // a fresh process: no selective wipe left scheduled by an earlier test's de-enrollment
        KernelService.setScheduledSelectiveWipe(false);
        KernelService.setScheduledSelectiveWipeNoResponse(false);
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, AdminFunction.class));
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
        // a later test starts from a fresh process, which holds no channel to a server that is gone
        KernelService.shtp = null;
        server.close();
    }
}
