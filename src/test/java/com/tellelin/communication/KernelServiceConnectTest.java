package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvaro.work.job.KernelServiceHelper;
import com.tellelin.start.EnrolledInstall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/**
 * M1: KernelService, started as the app starts it for a connect ("kernel_service_job_up"), reads the
 * enrolled user from the secret vault on its communication thread and opens the command channel to
 * the management server; its pings are answered.
 */
@RunWith(RobolectricTestRunner.class)
public class KernelServiceConnectTest {

    private ManagementServerStandIn server;
    private ServiceController<KernelService> controller;

    @After
    public void stop() throws Exception {
        if (controller != null) {
            KernelService kernel = controller.get();
            controller.withIntent(new Intent().putExtra("down", true)).startCommand(0, 2);
            kernel.communicationThread.join(30000);
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void startedServiceConnectsAsTheVaultsUserAndItsPingIsAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");

        // an enrolled install: device admin, enrolled, server 127.0.0.1:<port>/zdm without SSL,
        // a configuration that stays connected and pings every second, the user in the vault
        EnrolledInstall.setUp(app, server.getPort(), "alice");

        KernelServiceHelper.startForTask(app, "kernel_service_job_up");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(KernelService.class, started).create().startCommand(0, 1);

        Map<String, String> open = server.channelRequests.poll(60, TimeUnit.SECONDS);
        assertNotNull("the service opened the command channel", open);
        assertEquals("alice", open.get("u"));
        assertNull(open.get("r"));

        // two pings in a row with no resume between them: the first ping's answer was taken
        assertNotNull("a ping", server.pings.poll(30, TimeUnit.SECONDS));
        assertNotNull("a second ping after the answer", server.pings.poll(30, TimeUnit.SECONDS));
        assertNull("no resume for a lost ping", server.channelRequests.poll(1, TimeUnit.SECONDS));
    }
}
