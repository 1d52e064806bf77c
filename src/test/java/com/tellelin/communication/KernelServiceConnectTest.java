package com.tellelin.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.melveren.npcommon.services.SimpleRequestCommand;
import com.melveren.npcommon.services.SimpleRequestServiceHandler;
import com.pelvaro.work.activities.ConnectionState;
import com.pelvaro.work.authmanager.AuthResultMessage;
import com.pelvaro.work.common.WorkUtils;
import com.pelvaro.work.job.ConnectedAgent;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.mdm.ManagementServerStandIn;

/**
 * M1: KernelService, started as the app starts it for a connect ("kernel_service_job_up"), reads the
 * enrolled user from the secret vault on its communication thread and opens the command channel to
 * the management server; its pings are answered, and after a dropped channel it resumes and pings on. N4: while roaming it does not connect where the
 * configuration forbids it. A device the server has revoked is refused the channel (400 "SHTP0005"): the
 * agent tells the other apps the device is revoked or unenrolled, drops the secure browser's policy, reports
 * the security failure to enrollment and waits for the user instead of connecting again.
 */
@RunWith(RobolectricTestRunner.class)
public class KernelServiceConnectTest {

    private static final String REVOKED = "com.pelvaro.intent.action.DEVICE_REVOKED_OR_UNENROLLED";

    private ManagementServerStandIn server;
    private ServiceController<KernelService> controller;

    @After
    public void stop() throws Exception {
        if (controller != null) {
            ConnectedAgent.stop(controller, controller.get().communicationThread, server);
        } else if (server != null) {
            server.close();
        }
        KernelService.enrollPendingQueue.clear();
        KernelService.enrollPendingQueueWithStatus.clear();
    }

    @Test
    public void startedServiceConnectsAsTheVaultsUserAndItsPingIsAnswered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        start(app);

        Map<String, String> open = server.channelRequests.poll(60, TimeUnit.SECONDS);
        assertNotNull("the service opened the command channel", open);
        assertEquals("alice", open.get("u"));
        assertNull(open.get("r"));

        // two pings in a row with no resume between them: the first ping's answer was taken
        assertNotNull("a ping", server.pings.poll(30, TimeUnit.SECONDS));
        assertNotNull("a second ping after the answer", server.pings.poll(30, TimeUnit.SECONDS));
        assertNull("no resume for a lost ping", server.channelRequests.poll(1, TimeUnit.SECONDS));

        // a server notification (which the agent takes back from its count of packets received), then the channel
        // drops: the agent resumes, the counters agree and it pings on
        SimpleRequestCommand note = new SimpleRequestCommand(0);
        note.setFunctionCode(5);
        note.setId(7);
        note.setBuffer("Maintenance tonight".getBytes("UTF-8"));
        server.send(new SimpleRequestServiceHandler(note));
        assertNotNull("the notification's acknowledgement", server.received.poll(30, TimeUnit.SECONDS));
        server.dropChannel();
        assertEquals("R", server.channelRequests.poll(60, TimeUnit.SECONDS).get("r"));
        server.pings.clear();
        assertNotNull("a ping after the resume", server.pings.poll(30, TimeUnit.SECONDS));
    }

    /**
     * A configuration that forbids connecting while roaming keeps a roaming phone off the server
     * (off Wi-Fi); woken once home, the service connects.
     */
    @Test
    public void noConnectionWhileRoamingUntilThePhoneIsHome() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimCountryIso("fr");
        shadowOf(phone).setNetworkCountryIso("de");
        shadowOf(phone).setIsNetworkRoaming(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        app.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit()
                .putInt("noRoamingConnection", 1).putInt("noRoamingAlwaysOn", 0).commit();
        start(app);

        // the communication thread made its pass and waits
        AtomicBoolean waiting = ReflectionHelpers.getField(controller.get(), "inLockState");
        for (int i = 0; i < 600 && !waiting.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(waiting.get());
        assertNull("no channel while roaming", server.channelRequests.poll(1, TimeUnit.SECONDS));

        shadowOf(phone).setNetworkCountryIso("fr");
        shadowOf(phone).setIsNetworkRoaming(false);
        KernelServiceHelper.startForTask(app, "kernel_service_job_wakeup");
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        Map<String, String> open = server.channelRequests.poll(60, TimeUnit.SECONDS);
        assertNotNull("the service opened the command channel once home", open);
        assertEquals("alice", open.get("u"));
    }

    @Test
    public void revokedDeviceIsRefusedTheChannelAndTheAgentStopsConnecting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        MDMSharedPrefUtils.setSharedPrefSecureBrowserPolicy(app, "<policy/>");
        create(app, server.frontPort());
        // the server revokes this device
        server.revokedDevices.add(controller.get().getConnectionParameters(app, new Intent(), true, true, false).deviceId);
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

    /**
     * A configuration without a tray icon ("noTrayIcon") leaves the connected service in the foreground from Oreo
     * on, where the system stops a started service that is not.
     */
    @Test
    public void configurationWithoutTrayIconKeepsTheServiceInTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        create(app, server.frontPort());
        app.getSharedPreferences("FileConfig", Context.MODE_PRIVATE).edit().putInt("noTrayIcon", 1).commit();
        controller.startCommand(0, 1);

        assertNotNull("the service opened the command channel", server.channelRequests.poll(60, TimeUnit.SECONDS));
        assertNotNull("a ping", server.pings.poll(30, TimeUnit.SECONDS));
        Thread.sleep(2000);
        assertFalse("still in the foreground", shadowOf(controller.get()).isForegroundStopped());
    }

    /** Starts KernelService as the app does for a connect, on an enrolled install. */
    private void start(Application app) throws Exception {
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        create(app, server.frontPort()).startCommand(0, 1);
    }

    /** KernelService created as the app starts it for a connect, on an enrolled install whose server is at port. */
    private ServiceController<KernelService> create(Application app, int port) throws Exception {
        // an enrolled install: device admin, enrolled, server 127.0.0.1:<port>/zdm without SSL,
        // a configuration that stays connected and pings every second, the user in the vault
        EnrolledInstall.setUp(app, port, "alice");

        KernelServiceHelper.startForTask(app, "kernel_service_job_up");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KernelService.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildService(KernelService.class, started).create();
        return controller;
    }
}
