/*
 * Decides from the stored policy whether geofencing and location tracking are on, and starts the
 * location checks. Each of the two queries first requires GeofencePolicyManager's enabled flag and
 * then the matching flag on the stored policy, so a missing policy or either flag off yields
 * false. start reads the policy the same way and schedules nothing when it is absent.
 */
package com.pelvaro.work.location.geofence;

import android.content.Context;

import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;

/**
 * Starts the location checks that the stored geofence policy asks for: a periodic LocationJob on
 * the policy's poll interval, and one check at once.
 */
public class GeofenceServiceManager {

    private static final Logger logger = Logger.getLogger(GeofenceServiceManager.class);

    public static boolean isGeofenceEnabled(Context context) {
        if (!GeofencePolicyManager.isGeofenceEnabled(context)) {
            return false;
        }
        GeofencePolicy policy = GeofencePolicyManager.getPolicy(context);
        return policy != null && policy.isGeofenceEnabled();
    }

    public static boolean isLocationTrackingEnabled(Context context) {
        if (!GeofencePolicyManager.isGeofenceEnabled(context)) {
            return false;
        }
        GeofencePolicy policy = GeofencePolicyManager.getPolicy(context);
        return policy != null && policy.isLocationTrackingEnabled();
    }

    public static void start(Context context) {
        GeofencePolicy policy = GeofencePolicyManager.isGeofenceEnabled(context)
                ? GeofencePolicyManager.getPolicy(context) : null;
        if (policy == null) {
            logger.i("No geofence policy: location checks not started");
            return;
        }
        // The interval is converted with the policy's own unit; for example 20 MINUTES becomes
        // 1,200,000 ms. The policy's geofenceEnabled flag is not checked here, but LocationJob
        // checks it on each run.
        LocationJob.schedulePeriodicJob(policy.getPollIntervalUnit().toMillis(policy.getPollInterval()));
        LocationJob.scheduleOneTimeJob(context);
    }
}
