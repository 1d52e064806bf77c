package com.pelvaro.work.location.geofence;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;

/**
 * Records the latest geofence result (breached or not, location services off) with its time, as
 * the report for the management server. Sending it over the command channel is not wired yet.
 */
public class GeofenceClient {

    private static final Logger logger = Logger.getLogger(GeofenceClient.class);

    static final String KEY_BREACHED = "reportBreached";
    static final String KEY_LOCATION_DISABLED = "reportLocationServiceDisabled";
    static final String KEY_TIME = "reportTime";

    public static void sendGeofenceResult(Context context, boolean isBreached, boolean locServiceDisabled) {
        logger.i("Geofence result: breached=" + isBreached + " locationServiceDisabled=" + locServiceDisabled);
        SharedPreferences prefs = context.getSharedPreferences(GeofencePolicyManager.SHARED_PREF_GEOFENCE_POLICY,
                Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean(KEY_BREACHED, isBreached)
                .putBoolean(KEY_LOCATION_DISABLED, locServiceDisabled)
                .putLong(KEY_TIME, System.currentTimeMillis())
                .apply();
    }
}
