package com.pelvaro.work.location.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.util.JobCat;
import com.google.gson.Gson;
import com.pelvaro.work.EMM.AndroidWork.pojo.location.GeoFence;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * V3: the location job's other branches, run when due on a work profile's geofence policy: with
 * location services off and the profile asking to hear of it, the check is recorded as a breach with
 * location services off; with location on but no location known yet, the job asks to run again.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationJobTest {
    /** A work profile's geofence as the server sends it: no action on a breach but the report. */
    private static final String GEOFENCE = "{\"enableGeoFencing\":true,"
            + "\"center\":{\"latitude\":48.8566,\"longitude\":2.3522},"
            + "\"radius\":{\"value\":2,\"unit\":\"KILOMETERS\"},"
            + "\"pollInterval\":{\"value\":15,\"unit\":\"MINUTES\"},"
            + "\"timeout\":{\"value\":1,\"unit\":\"MINUTES\"},"
            + "\"onBreach\":{\"shouldWarn\":false,\"action\":0}}";

    private static Job.Result runWhenDue(Context context) {
        JobProxy.Common common = new JobProxy.Common(context, new JobCat("LocationJobTest"), LocationJob.scheduleOneTimeJob(context));
        return common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    @Test
    public void locationServicesOffAreReportedAsABreachAndNoLocationYetRunsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // as the work profile's location policy applies it, the profile asking to hear of location services off
        assertTrue(GeofencePolicyManager.setPolicy(context, new Gson().fromJson(GEOFENCE, GeoFence.class), true));

        assertEquals(Job.Result.SUCCESS, runWhenDue(context));
        SharedPreferences report = context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY, Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !report.contains(GeofenceClient.KEY_TIME); i++) {
            Thread.sleep(50);
        }
        assertTrue(report.getBoolean(GeofenceClient.KEY_BREACHED, false));
        assertTrue(report.getBoolean(GeofenceClient.KEY_LOCATION_DISABLED, false));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(Job.Result.RESCHEDULE, runWhenDue(context));
        LocationJob.cancelJobs(); // the job library's requests outlive the test
    }
}
