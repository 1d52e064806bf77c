/*
 * Runs a geofence policy from storage to lock. The XML policy is stored and started through
 * GeofencePolicyManager. Before each run of the one-time LocationJob, the Robolectric location
 * shadow is given a fake GPS fix, and the job is then executed at once. After each run the status
 * is read back from the stored policy, so the sequence inside, outside, centre must give
 * NOT_BREACHED, BREACHED, NOT_BREACHED. The lock from the breach is checked through
 * KeyguardManager.
 */
package com.pelvaro.work.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.tellelin.configuration.AdminFunction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server's geofence policy, stored and started as the device-management command does it; the
 * location job, run when due, finds the device outside the perimeter and locks it.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceBreachTest {
    /** The server's perimeter policy: 2 km around a centre, checked every 15 minutes. */
    public static final String POLICY = "<wrap>"
            + "<parm name=\"enableGPSPerimeter\" value=\"true\"/>"
            + "<parm name=\"gpsLatCenterPoint\" value=\"48.8566\"/>"
            + "<parm name=\"gpsLongCenterPoint\" value=\"2.3522\"/>"
            + "<parm name=\"gpsPerimeterValue\" value=\"2\"/>"
            + "<parm name=\"gpsPerimeterUnit\" value=\"KILOMETERS\"/>"
            + "<parm name=\"gpsPollIntervalValue\" value=\"15\"/>"
            + "<parm name=\"gpsPollIntervalUnit\" value=\"MINUTES\"/>"
            + "<parm name=\"lockDeviceOnPerimterBreach\" value=\"true\"/>"
            + "</wrap>";

    /**
     * Executes the pending request for this id on the calling thread with no transient extras and
     * returns the job's own Result, so no scheduler timing is involved.
     */
    private static Job.Result runWhenDue(Context context, int jobId) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("GeofenceBreachTest"), jobId);
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    /**
     * Each call replaces the GPS provider's last known fix, stamped with the current time.
     */
    private static void at(LocationManager lm, double lat, double lon) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    @Test
    public void leavingThePerimeterLocksTheDeviceAndComingBackClearsTheBreach() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // The lock on breach goes through the device policy manager, which needs the app's admin
        // to be active.
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, AdminFunction.class));
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With GPS on, the job reads the fix instead of taking the location-off branch that
        // LocationJobTest covers.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // setPolicy both stores and starts the geofence. isGeofenceEnabled confirms the stored
        // switch took.
        assertTrue(GeofencePolicyManager.setPolicy(context, POLICY));
        assertTrue(GeofenceServiceManager.isGeofenceEnabled(context));

        // Latitude differs by 0.0034 degrees, about 378 m, and longitude by 0.0022 degrees, about
        // 161 m at this latitude, so about 411 m in all, well inside the 2 km radius.
        at(lm, 48.8600, 2.3500); // inside, about 400 m from the centre
        // Each run schedules a fresh one-time request and executes it at once.
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, LocationJob.scheduleOneTimeJob(context)));
        assertEquals(GeofencePolicy.Status.NOT_BREACHED, GeofencePolicyManager.getPolicy(context).getStatus());

        // A 0.0434-degree latitude shift at about 111 km per degree is about 4.8 km, beyond the 2
        // km perimeter.
        at(lm, 48.9000, 2.3522); // about 4.8 km north
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, LocationJob.scheduleOneTimeJob(context)));
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // The lock is polled for up to 150 times 20 ms, 3 seconds, because it is not asserted to
        // be in place when the job returns. The loop stops as soon as the keyguard reports locked.
        for (int i = 0; i < 150 && !keyguard.isKeyguardLocked(); i++) {
            Thread.sleep(20);
        }
        assertEquals(GeofencePolicy.Status.BREACHED, GeofencePolicyManager.getPolicy(context).getStatus());
        assertTrue("the device was not locked", keyguard.isKeyguardLocked());

        // At the centre the distance is zero, so this run must clear the breach status set by the
        // previous run.
        at(lm, 48.8566, 2.3522);
        assertEquals(Job.Result.SUCCESS, runWhenDue(context, LocationJob.scheduleOneTimeJob(context)));
        assertEquals(GeofencePolicy.Status.NOT_BREACHED, GeofencePolicyManager.getPolicy(context).getStatus());
    }
}
