package com.pelvaro.work.job;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.tellelin.communication.KernelService;
import com.tellelin.start.EnrolledInstall;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import standin.mdm.ManagementServerStandIn;

/**
 * The jobs' and commands' tests' enrolled install whose KernelService, started as the app starts it for a connect,
 * keeps the command channel to the management server stand-in (as KernelServiceConnectTest sets it
 * up); stop() stops the service as the app does, closes the server and waits for its communication thread to end.
 */
public final class ConnectedAgent {

    public final ManagementServerStandIn server;
    private final ServiceController<KernelService> controller;
    private final Thread communication;

    public ConnectedAgent(Context context) throws Exception {
        server = new ManagementServerStandIn(0, "zdm", "alice", "secret");
        EnrolledInstall.setUp(context, server.frontPort(), "alice");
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

    public void stop() throws Exception {
        stop(controller, communication, server);
    }

    /**
     * Stops the service as the app does ("down") and waits for its communication thread to end. The server goes
     * before the agent is waited for, so that a resume that the stop's disconnect started fails and ends (a packet
     * read that the disconnect cut waits out its 30 s timeout first); a thread that sleeps, or waits for a new
     * sign-in after a refusal, woken, sees the service stopped.
     */
    public static void stop(ServiceController<KernelService> controller, Thread communication,
            ManagementServerStandIn server) throws Exception {
        controller.withIntent(new Intent().putExtra("down", true)).startCommand(0, 2);
        server.close();
        communication.interrupt();
        synchronized (communication) {
            communication.notify();
        }
        communication.join(60000);
    }
}
