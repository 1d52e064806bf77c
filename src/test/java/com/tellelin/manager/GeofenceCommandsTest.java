/*
 * Sends GPS-service start (2) and stop (4) commands through a recording SHTP and counts the
 * location-update jobs by tag. A start without a geofence policy only enables the action; once a
 * policy is set, a start schedules a periodic and a one-time check, and a stop removes both.
 */
package com.tellelin.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.evernote.android.job.JobManager;
import com.melveren.npcommon.services.GpsCommand;
import com.melveren.npcommon.services.GpsServiceHandler;
import com.pelvaro.work.location.geofence.GeofenceBreachTest;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.tellelin.communication.RecordingShtp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M2: the server starts and stops the geofence's location checks over the GPS service, handed to
 * ProcessPacketService as KernelService's communication thread hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceCommandsTest {
    /**
     * Job tags used to count the periodic and the one-time location checks.
     */
    private static final String PERIODIC = "job_scheduler_location_update";
    private static final String ONE_TIME = "job_scheduler_location_update_onetime";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final RecordingShtp shtp = new RecordingShtp(ctx);

    @After
    public void agentStopped() throws Exception {
        // Stops the checks after each test so no scheduled job or enabled flag carries over.
        shtp.process(new GpsServiceHandler(new GpsCommand(4))); // no checks left running
    }

    /**
     * Adds up the pending requests under both tags: 0 when stopped, 2 after a start with a policy.
     */
    private static int scheduled() {
        return JobManager.instance().getAllJobRequestsForTag(PERIODIC).size()
                + JobManager.instance().getAllJobRequestsForTag(ONE_TIME).size();
    }

    @Test
    public void startRunsTheChecksOnlyWithAPerimeterAndStopEndsThem() throws Exception {
        // no perimeter yet: started, but nothing to check
        assertTrue(shtp.process(new GpsServiceHandler(new GpsCommand(2))));
        assertTrue(ManagerGps.isActionEnabled());
        assertEquals(0, scheduled());

        assertTrue(GeofencePolicyManager.setPolicy(ctx, GeofenceBreachTest.POLICY));
        assertTrue(shtp.process(new GpsServiceHandler(new GpsCommand(2))));
        assertEquals("a periodic and an immediate check", 2, scheduled());

        assertTrue(shtp.process(new GpsServiceHandler(new GpsCommand(4))));
        assertFalse(ManagerGps.isActionEnabled());
        assertEquals(0, scheduled());
        // Neither start nor stop sends an answer to the server.
        assertTrue("nothing to answer", shtp.sent.isEmpty());
    }
}
