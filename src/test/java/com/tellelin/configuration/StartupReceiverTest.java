package com.tellelin.configuration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.work.job.KernelServiceHelper;
import com.tellelin.communication.KernelService;
import com.tellelin.monitor.Monitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * M1: the agent is started again by the system's events (MyStartupIn): after boot (the manifest routes
 * it), on the app's wake-up alarm and after an update of this app (the receiver the app registers as it
 * starts) and when the system stopped the agent while it may restart (the agent's own broadcast), once
 * a server's configuration is stored and while the agent may restart; nothing starts it before that,
 * after another app's update, or once its restart is off.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {

    /** The tags of the agent's starts that the broadcast brings about. */
    private static List<String> agentStarts(Application app, Intent broadcast) {
        return agentStarts(app, () -> app.sendBroadcast(broadcast));
    }

    private static List<String> agentStarts(Application app, Runnable event) {
        shadowOf(app).clearStartedServices();
        event.run();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> tags = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (KernelService.class.getName().equals(started.getComponent().getClassName())) {
                tags.add(started.getStringExtra(KernelServiceHelper.KERNEL_SERVICE_START_TAG));
            }
        }
        return tags;
    }

    /** the configuration a server set (more than three values) */
    private static void configuredByAServer(Application app) {
        app.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .putInt("AlwaysOn", 1).putInt("pingDelay", 1).putInt("ConnectEvery", 3600).putInt("Tunnels", 0).commit();
    }

    @Test
    public void bootWakeUpAndTheAppsUpdateStartTheAgentOnceConfigured() {
        Application app = RuntimeEnvironment.getApplication();
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(List.of(), agentStarts(app, boot));

        configuredByAServer(app);
        try {
            assertEquals(List.of("kernel_service_job_up"), agentStarts(app, boot));
            assertEquals(List.of("kernel_service_job_wakeup"), agentStarts(app, new Intent(Alarm.WAKEUP_INTENT)));
            assertEquals(List.of("kernel_service_job_up"), agentStarts(app, new Intent(Intent.ACTION_PACKAGE_REPLACED,
                    Uri.fromParts("package", app.getPackageName(), null))));
            assertEquals(List.of(), agentStarts(app, new Intent(Intent.ACTION_PACKAGE_REPLACED,
                    Uri.fromParts("package", "org.example.other", null))));

            MDMUtils.enableKernelServiceRestart(app, false);
            assertEquals(List.of(), agentStarts(app, boot));
        } finally {
            MDMUtils.enableKernelServiceRestart(app, true);
        }
    }

    @Test
    public void aNetworkChangeWakesTheConfiguredAgentOnce() {
        Application app = RuntimeEnvironment.getApplication();
        configuredByAServer(app);
        assertEquals(List.of("kernel_service_job_wakeup"),
                agentStarts(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void anAgentTheSystemStopsWhileItMayRestartIsStartedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        configuredByAServer(app);
        ServiceController<KernelService> agent = Robolectric.buildService(KernelService.class).create();
        Monitor.getHandle().setDorestart("true"); // as the agent's start sets it
        assertEquals(List.of("kernel_service_job_up"), agentStarts(app, agent::destroy));
    }
}
