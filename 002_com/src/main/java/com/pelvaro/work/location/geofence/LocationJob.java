/*
 * A job from the android-job library that runs under two tags, one periodic and one one-time, both
 * handled by the same onRunJob. Each run reads the stored policy and returns early when geofencing
 * is off. Otherwise it either handles location services being off or compares the newest
 * last-known fix with the fence. State changes go only through GeofencePolicyManager.onBreach and
 * onResolvedBreach, chosen from the policy's current Status, so a transition is reported once and
 * not on every run. The static helpers schedule and cancel the two kinds of job.
 */
package com.pelvaro.work.location.geofence;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.pelvaro.work.location.geofence.policy.GeofencePolicy;
import com.pelvaro.work.location.geofence.policy.GeofencePolicyManager;
import com.pelvaro.work.log.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Takes the device's location on the geofence policy's poll interval (and once on demand) and
 * checks it against the fence: outside the radius is a breach, back inside resolves it. With
 * location services off the check counts as a breach when the policy asks to be told of that.
 */
public class LocationJob extends Job {

    private static final Logger logger = Logger.getLogger(LocationJob.class);

    /**
     * The tags name the jobs for JobManager. cancelJobs removes jobs by tag, and setUpdateCurrent
     * replaces a pending job with the same tag.
     */
    static final String TAG_PERIODIC = "job_scheduler_location_update";
    static final String TAG_ONE_TIME = "job_scheduler_location_update_onetime";

    @Override
    protected Result onRunJob(Params params) {
        Context context = getContext();
        if (!GeofencePolicyManager.isGeofenceEnabled(context)) {
            logger.i("No geofence policy, nothing to check");
            return Result.SUCCESS;
        }
        GeofencePolicy policy = GeofencePolicyManager.getPolicy(context);
        if (policy == null || !policy.isGeofenceEnabled()) {
            return Result.SUCCESS;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Location counts as on when either the GPS or the network provider is enabled. A missing
        // LocationManager counts as off.
        boolean locationOn = lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        if (!locationOn) {
            // Only a NOT_BREACHED policy is moved to breach, so a pending or breached device is
            // not reported again. This path passes true to onBreach, while the distance check
            // below passes false.
            if (policy.isNotifyIfGPSDisabled() && policy.getStatus() == GeofencePolicy.Status.NOT_BREACHED) {
                GeofencePolicyManager.onBreach(context, true);
            }
            return Result.SUCCESS;
        }
        Location location = lastKnownLocation(lm);
        if (location == null) {
            logger.w("No location known yet");
            // RESCHEDULE asks the job library to retry the job later under its backoff rules.
            return Result.RESCHEDULE;
        }
        boolean outside = isOutside(policy, location.getLatitude(), location.getLongitude());
        // Outside while NOT_BREACHED starts a breach, and inside while PENDING_BREACH or BREACHED
        // resolves it. Any other combination changes nothing.
        if (outside && policy.getStatus() == GeofencePolicy.Status.NOT_BREACHED) {
            GeofencePolicyManager.onBreach(context, false);
        } else if (!outside && policy.getStatus() != GeofencePolicy.Status.NOT_BREACHED) {
            GeofencePolicyManager.onResolvedBreach(context);
        }
        return Result.SUCCESS;
    }

    /** True when the point lies farther from the fence's centre than its radius. */
    static boolean isOutside(GeofencePolicy policy, double latitude, double longitude) {
        float[] distance = new float[1];
        Location.distanceBetween(policy.getCenterLatitude(), policy.getCenterLongitude(), latitude, longitude, distance);
        // distanceBetween writes the distance in metres into distance[0]. For a radius of 500 FEET
        // (152.4 m), a fix 160 m away is outside, but one at exactly 152.4 m is not, because the
        // comparison is strict.
        return distance[0] > policy.getRadiusUnit().toMeters(policy.getRadius());
    }

    @SuppressWarnings("MissingPermission")
    private static Location lastKnownLocation(LocationManager lm) {
        Location best = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                // Keeps the fix with the latest timestamp across the enabled providers. A provider
                // that throws SecurityException is skipped so the others still count, and the
                // result is null when no provider has a fix.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            } catch (SecurityException e) {
                logger.w("No location permission for " + provider);
            }
        }
        return best;
    }

    /** Checks the location once, soon. */
    public static int scheduleOneTimeJob(Context context) {
        // The job runs between 1 and 30 seconds after scheduling. setUpdateCurrent replaces a
        // one-time job that is still pending instead of queuing a second one.
        int jobId = new JobRequest.Builder(TAG_ONE_TIME)
                .setExecutionWindow(TimeUnit.SECONDS.toMillis(1), TimeUnit.SECONDS.toMillis(30))
                .setUpdateCurrent(true)
                .build()
                .schedule();
        logger.i("scheduled one-time location job id: " + jobId);
        return jobId;
    }

    /** Checks the location every interval (the job scheduler's minimum is 15 minutes). */
    public static int schedulePeriodicJob(long intervalMillis) {
        int jobId = new JobRequest.Builder(TAG_PERIODIC)
                .setPeriodic(Math.max(intervalMillis, JobRequest.MIN_INTERVAL), JobRequest.MIN_FLEX)
                .setUpdateCurrent(true)
                .build()
                .schedule();
        logger.i("scheduled periodic location job id: " + jobId);
        return jobId;
    }

    public static void cancelJobs() {
        // The total of jobs cancelled under both tags is only logged.
        int cancelled = JobManager.instance().cancelAllForTag(TAG_PERIODIC)
                + JobManager.instance().cancelAllForTag(TAG_ONE_TIME);
        logger.d("cancelled location jobs: " + cancelled);
    }
}
