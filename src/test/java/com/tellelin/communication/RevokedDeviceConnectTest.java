package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.authmanager.AuthResultMessage;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.job.KernelServiceHelper;
import com.tellelin.gui.MDMSharedPrefUtils;
import com.tellelin.start.EnrolledInstall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/**
 * M1: KernelService connecting for a device that the management server has revoked: the server refuses the
 * command channel (400 "SHTP0005"), the agent tells the other apps the device is revoked or unenrolled, drops
 * the secure browser's policy, reports the security failure to enrollment and waits for the user instead of
 * connecting again.
 */
@RunWith(RobolectricTestRunner.class)
public class RevokedDeviceConnectTest {

    private static final String REVOKED = "com.pelvaro.intent.action.DEVICE_REVOKED_OR_UNENROLLED";

    private ManagementServerStandIn server;
    private ServiceController<KernelService> controller;

    @After
    public void stop() throws Exception {
        if (controller != null) {
            KernelService kernel = controller.get();
            controller.withIntent(new Intent().putExtra("down", true)).startCommand(0, 2);
            // the thread waits for a new sign-in after the refusal; woken, it sees the service stopped
            synchronized (kernel.communicationThread) {
                kernel.communicationThread.notify();
            }
            kernel.communicationThread.join(30000);
        }
        KernelService.enrollPendingQueue.clear();
        KernelService.enrollPendingQueueWithStatus.clear();
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void revokedDeviceIsRefusedTheChannelAndTheAgentStopsConnecting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        EnrolledInstall.setUp(app, server.frontPort(), "alice");
        MDMSharedPrefUtils.setSharedPrefSecureBrowserPolicy(app, "<policy/>");

        KernelServiceHelper.startForTask(app, "kernel_service_job_up");
        Intent started = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(KernelService.class, started).create();
        // the server revokes this device
        server.revokedDevices.add(controller.get().getConnectionParameters(app, started, true, true, false).deviceId);
        controller.startCommand(0, 1);

        AuthResultMessage result = KernelService.enrollPendingQueueWithStatus.poll(60, TimeUnit.SECONDS);
        assertNotNull("the connect's result", result);
        assertFalse(result.isSucceed());
        assertEquals("a security policy failure", 5, result.getStatuscode());
        assertNull("no channel was opened", server.channelRequests.poll());

        boolean told = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            told |= REVOKED.equals(sent.getAction());
        }
        assertTrue("the other apps are told", told);
        assertNull(MDMSharedPrefUtils.getSharedPrefSecureBrowserPolicy(app));
        assertFalse(WorkUtils.isMDMConnectionOK(app));
        assertEquals(ConnectionState.STATE_DISCONNECTED, KernelService.connectionState);

        // the agent waits for the user instead of connecting again
        long end = System.currentTimeMillis() + 30000;
        while (controller.get().communicationThread.getState() != Thread.State.WAITING && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(Thread.State.WAITING, controller.get().communicationThread.getState());
        assertEquals("one connect only", 1, Collections.frequency(server.requests, "POST /zdm/nps (revoked)"));
    }
}
