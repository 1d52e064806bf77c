/*
 * Keeps one geofence policy in a private SharedPreferences file, holds a parsed copy in a static
 * field, and carries out the breach actions that the policy asks for. A policy arrives through
 * either setPolicy overload, which writes its fields and sets a force-refresh flag, and getPolicy
 * rebuilds the cached copy from the stored keys whenever the cache is empty or that flag is set.
 * onBreach shows an optional toast and then, on a new thread, reports the result, sends an
 * analytics event and locks, wipes or only marks the status BREACHED. A delayed lock or wipe sets
 * the status to PENDING_BREACH and starts a Timer that schedules a one-time location job, and if
 * breach handling runs again while the status is still PENDING_BREACH, the action is enforced at
 * once. The static policy, the preferences file and the pending report URLs kept in that file are
 * state that all these methods share.
 */
package com.pelvaro.work.location.geofence.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.pelvaro.work.EMM.AndroidWork.pojo.location.GeoFence;
import com.pelvaro.work.EMM.EMMProviderFactory;
import com.pelvaro.work.EMM.EMMUtil;
import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.common.TellelinHelper;
import com.pelvaro.work.location.geofence.GeofenceClient;
import com.pelvaro.work.location.geofence.LocationJob;
import com.pelvaro.work.log.Logger;
import com.tellelin.R;
import com.tellelin.configuration.AdminUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Geofence policy manager Takes care of watching and interpreting the geofence
 * policy and acting according to the policy.
 */
public class GeofencePolicyManager {
    /**
     * Logger tag for every message written by this class.
     */
    private static final Logger logger = Logger
            .getLogger("GeofencePolicyManager");

    /**
     * Name of the private preferences file that holds the policy keys, the breach status, the
     * force-refresh flag and the pending report URLs, so clearing the file removes all of them
     * together.
     */
    public static String SHARED_PREF_GEOFENCE_POLICY = "geofencePolicy";
    /**
     * Key for the raw policy text, which is the XML string or GeoFence.toString(); whether it is
     * present alone decides isGeofenceEnabled, and both setPolicy overloads compare against it to
     * skip a policy that has not changed.
     */
    private static String SHARED_PREF_KEY_POLICY_XML = "policyXml";
    /**
     * Read back by getPolicy with a default of true, so a policy stored without this key counts as
     * geofencing on.
     */
    private static String SHARED_PREF_GEOFENCE_ENABLED = "enableGPSPerimeter";
    private static String SHARED_PREF_LOCATION_TRACKING_ENABLED = "locationTrackingEnabled";
    private static String SHARED_PREF_KEY_CENTER_LAT = "centerLatitude";
    private static String SHARED_PREF_KEY_CENTER_LONG = "centerLongitude";
    private static String SHARED_PREF_KEY_RADIUS = "radius";
    private static String SHARED_PREF_KEY_RADIUS_UNIT = "radiusUnit";
    private static String SHARED_PREF_KEY_PRECISION = "precision";
    private static String SHARED_PREF_KEY_PRECISION_UNIT = "precisionUnit";
    private static String SHARED_PREF_KEY_POLL_INTERVAL = "pollInterval";
    private static String SHARED_PREF_KEY_POLL_INTERVAL_UNIT = "pollIntervalUnit";
    private static String SHARED_PREF_KEY_GPS_TIMEOUT = "gpsTimeout";
    private static String SHARED_PREF_KEY_GPS_TIMEOUT_UNIT = "gpsTimeoutUnit";
    private static String SHARED_PREF_KEY_WIPE_ACTION_ENABLED = "selectiveWipeActionEnabled";
    private static String SHARED_PREF_KEY_WIPE_DELAY_ENABLED = "selectiveWipeDelayEnabled";
    /**
     * The key strings are spelled as they stand; changing one would leave values already saved
     * under the old spelling unread.
     */
    private static String SHARED_PREF_KEY_WIPE_DELAY = "selectioveWipeDelay";
    private static String SHARED_PREF_KEY_WIPE_DELAY_UNIT = "selectioveWipeDelayUnit";
    private static String SHARED_PREF_KEY_NOTIFICATION_ENABLED = "notificationActionEnabled";
    private static String SHARED_PREF_KEY_LOCK_ACTION_ENABLED = "lockActionEnabled";
    private static String SHARED_PREF_KEY_LOCK_PIN = "lockPIN";
    private static String SHARED_PREF_KEY_LOCK_DELAY_ENABLED = "lockDelayEnabled";
    private static String SHARED_PREF_KEY_LOCK_DELAY = "lockDelay";
    private static String SHARED_PREF_KEY_LOCK_DELAY_UNIT = "lockDelayUnit";
    /**
     * Holds the enum name of the breach status; getPolicy turns it back with valueOf and uses
     * NOT_BREACHED when it is absent.
     */
    private static String SHARED_PREF_KEY_STATUS = "status";
    /**
     * Set to true after each new policy is stored so that the next getPolicy call rebuilds the
     * cache, and set back to false by getPolicy once it has rebuilt.
     */
    private static String SHARED_PREF_FORCE_REFRESH_NEEDED = "forceRefresh";
    /**
     * Public keys that callers pass as the key argument of the pending data report URL methods,
     * one for breach reports and one for location tracking.
     */
    public static String SHARED_PREF_KEY_PENDING_DATA_REPORT_URL_FOR_BREACH = "breachReportUrl";
    public static String SHARED_PREF_KEY_PENDING_DATA_REPORT_URL_FOR_LOCATION_TRACKING = "locationTrackingUrl";

    /**
     * Breach action code compared against the GeoFence breach info action; a code other than this
     * and BREACH_ACTION_LOCK stores neither action.
     */
    private static final int BREACH_ACTION_WIPE = 1;

    private static final int BREACH_ACTION_LOCK = 2;

    /**
     * Cached policy read directly by the breach handlers and by setPolicyStatus, so getPolicy or
     * setPolicy must have filled it before a breach is handled; it stays null until then.
     */
    private static GeofencePolicy policy = null;

    /**
     * Counts as enabled as soon as any policy text is stored; the enableGPSPerimeter flag is not
     * consulted, so a stored policy with geofencing switched off still returns true.
     */
    public static boolean isGeofenceEnabled(Context context) {
        boolean geofenceEnabled = retrievePolicyXml(context) != null;
        return geofenceEnabled;
    }

    /**
     * Returns null when no policy has been stored or after cleanupPolicy has cleared the file.
     */
    private static String retrievePolicyXml(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        return sharedPreferences.getString(SHARED_PREF_KEY_POLICY_XML, null);
    }

    /**
     * A missing flag reads as false, so after a clear the cached policy is reused until a new
     * policy sets the flag.
     */
    private static boolean isForceRefreshNeeded(Context context) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(SHARED_PREF_FORCE_REFRESH_NEEDED,
                false);
    }

    /**
     * apply() writes to disk in the background, but the in-memory preferences change right away,
     * so a later read in the same process sees the new value.
     */
    private static void setForceRefreshNeeded(Context context,
                                              boolean needed) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor policyEditor = sharedPreferences.edit();
        policyEditor.putBoolean(SHARED_PREF_FORCE_REFRESH_NEEDED, needed);
        policyEditor.apply();
    }

    /**
     * Clears every key in the file, including the status, the force-refresh flag and both pending
     * report URLs; the cached static policy object is left as it is.
     */
    public static void cleanupPolicy(Context context) {


        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor policyEditor = sharedPreferences.edit();
        policyEditor.clear();
        policyEditor.apply();
    }

    /**
     * Returns null when no policy text is stored; otherwise it reuses the cache unless the cache
     * is empty or the force-refresh flag is set, and in that case it rebuilds field by field with
     * defaults of 0 for numbers, FEET and MINUTES for units, false for most booleans and true for
     * the two enabled flags. Unit and status strings go through valueOf, so a stored string that
     * is not an exact constant name throws IllegalArgumentException.
     */
    public static GeofencePolicy getPolicy(Context context) {
        if (!isGeofenceEnabled(context))
            return null;

        if (policy == null || isForceRefreshNeeded(context)) {
            logger.i("Refreshing policy from saved storage");
            // Each refresh creates a new object, so callers still holding the earlier reference
            // keep seeing the old values.
            policy = new GeofencePolicy();
            SharedPreferences sharedPreferences = context
                    .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                            Context.MODE_PRIVATE);
            policy.setCenterLatitude(sharedPreferences
                    .getFloat(SHARED_PREF_KEY_CENTER_LAT, 0));
            policy.setCenterLongitude(sharedPreferences
                    .getFloat(SHARED_PREF_KEY_CENTER_LONG, 0));
            policy.setRadius(sharedPreferences.getFloat(SHARED_PREF_KEY_RADIUS,
                    0));
            policy.setRadiusUnit(GeofencePolicy.LengthUnit
                    .valueOf(sharedPreferences.getString(
                            SHARED_PREF_KEY_RADIUS_UNIT,
                            GeofencePolicy.LengthUnit.FEET.name())));
            policy.setGpsTimeout(sharedPreferences.getLong(
                    SHARED_PREF_KEY_GPS_TIMEOUT, 0));
            policy.setGpsTimeoutUnit(GeofencePolicy.TimeUnit.valueOf(sharedPreferences.getString(
                    SHARED_PREF_KEY_GPS_TIMEOUT_UNIT,
                    GeofencePolicy.TimeUnit.MINUTES.name())));
            policy.setPollInterval(sharedPreferences.getLong(
                    SHARED_PREF_KEY_POLL_INTERVAL, 0));
            policy.setPollIntervalUnit(GeofencePolicy.TimeUnit.valueOf(sharedPreferences.getString(
                    SHARED_PREF_KEY_POLL_INTERVAL_UNIT,
                    GeofencePolicy.TimeUnit.MINUTES.name())));
            policy.setPrecision(sharedPreferences.getFloat(
                    SHARED_PREF_KEY_PRECISION, 0));
            policy.setPrecisionUnit(GeofencePolicy.LengthUnit.valueOf(sharedPreferences.getString(
                    SHARED_PREF_KEY_PRECISION_UNIT,
                    GeofencePolicy.LengthUnit.FEET.name())));
            policy.setSelectiveWipeOnBreachEnabled(sharedPreferences
                    .getBoolean(SHARED_PREF_KEY_WIPE_ACTION_ENABLED, false));
            policy.setSelectiveWipeDelayEnabled(sharedPreferences.getBoolean(
                    SHARED_PREF_KEY_WIPE_DELAY_ENABLED, false));
            policy.setSelectioveWipeDelay(sharedPreferences.getLong(
                    SHARED_PREF_KEY_WIPE_DELAY, 0));
            policy.setSelectioveWipeDelayUnit(GeofencePolicy.TimeUnit.valueOf(sharedPreferences.getString(
                    SHARED_PREF_KEY_WIPE_DELAY_UNIT,
                    GeofencePolicy.TimeUnit.MINUTES.name())));
            policy.setNotificationOnBreachEnabled(sharedPreferences.getBoolean(
                    SHARED_PREF_KEY_NOTIFICATION_ENABLED, false));
            policy.setDeviceLockOnBreachEnabled(sharedPreferences.getBoolean(
                    SHARED_PREF_KEY_LOCK_ACTION_ENABLED, false));
            policy.setDeviceLockPIN(sharedPreferences.getString(
                    SHARED_PREF_KEY_LOCK_PIN, null));
            policy.setDeviceLockDelayEnabled(sharedPreferences.getBoolean(
                    SHARED_PREF_KEY_LOCK_DELAY_ENABLED, false));
            policy.setDeviceLockDelay(sharedPreferences.getLong(
                    SHARED_PREF_KEY_LOCK_DELAY, 0));
            policy.setDeviceLockDelayUnit(GeofencePolicy.TimeUnit.valueOf(sharedPreferences.getString(
                    SHARED_PREF_KEY_LOCK_DELAY_UNIT,
                    GeofencePolicy.TimeUnit.MINUTES.name())));

            // These two flags default to true, unlike the action flags above; the GeoFence store
            // path never writes the location tracking key, so that policy always reads back as
            // tracking enabled.
            policy.setGeofenceEnabled(sharedPreferences.getBoolean(
                    SHARED_PREF_GEOFENCE_ENABLED, true));

            policy.setLocationTrackingEnabled(sharedPreferences.getBoolean(
                    SHARED_PREF_LOCATION_TRACKING_ENABLED, true));

            // Status is read from its own key, so a BREACHED or PENDING_BREACH value written by
            // setPolicyStatus survives a refresh and a process restart.
            policy.setStatus(GeofencePolicy.Status.valueOf(sharedPreferences.getString(
                    SHARED_PREF_KEY_STATUS,
                    GeofencePolicy.Status.NOT_BREACHED.name())));
            // Clearing the flag makes later calls return the same cached object until a new policy
            // is stored.
            setForceRefreshNeeded(context, false);
        }

        return policy;
    }

    /**
     * Returns true when the text matches the stored text or when it parses and is stored, and
     * false when the parser returns null. policyXml must not be null because equals is called on
     * it, and the breach status of the previous cached policy is copied to the new one so a breach
     * already in progress is not reset.
     */
    public static boolean setPolicy(Context context, String policyXml) {
        if (!policyXml.equals(retrievePolicyXml(context))) {
            GeofencePolicy newPolicy = GeofencePolicyParser.parse(policyXml);
            if (newPolicy != null) {
                GeofencePolicy.Status status = policy != null ? policy.getStatus()
                        : GeofencePolicy.Status.NOT_BREACHED;
                // Must come before storePolicy, because the String overload of storePolicy reads
                // every value from the static policy, not from the text.
                policy = newPolicy;
                newPolicy.setStatus(status);
                storePolicy(context, policyXml);
                // Makes the next getPolicy call rebuild from the stored keys, which yields a new
                // object with the same values.
                setForceRefreshNeeded(context, true);
                return true;
            } else {
                logger.d("Failed to parse geofence policy " + policyXml);
                return false;
            }
        } else {
            logger.d("Similar geofence policy already stored.");
            return true;
        }
    }

    /**
     * Returns false for a null geofence and true in every other case. When the text of
     * GeoFence.toString() differs from the stored text, the whole file is rewritten, the status
     * therefore resets to NOT_BREACHED, the cache is reloaded, and notifyIfGPSDisabled is set on
     * the reloaded object only, since no preference key holds it.
     */
    public static boolean setPolicy(Context context, GeoFence geofence,
                                    boolean notifyIfGPSDisabled) {
        if (geofence == null) {
            logger.e("Geofence policy is empty");
            return false;
        }
        if (geofence.toString().equals(retrievePolicyXml(context))) {
            logger.d("Similar geofence policy already stored.");
            return true;
        } else {
            logger.i("Updated geofence policy received");
            storePolicy(context, geofence);
            setForceRefreshNeeded(context, true);
            // getPolicy finds the text that storePolicy just wrote, because apply updates the
            // in-memory preferences at once, and the force flag makes it build a fresh object.
            policy = getPolicy(context);
            policy.setNotifyIfGPSDisabled(notifyIfGPSDisabled);
        }
        return true;
    }

    /**
     * Writes the text together with every field of the cached policy, so the static policy must
     * already hold the parsed value. The status key is not written here, so any stored status is
     * kept.
     */
    private static boolean storePolicy(Context context, String policyXml) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor policyEditor = sharedPreferences.edit();
        policyEditor.putString(SHARED_PREF_KEY_POLICY_XML, policyXml);
        policyEditor.putBoolean(SHARED_PREF_GEOFENCE_ENABLED,
                policy.isGeofenceEnabled());

        policyEditor.putBoolean(SHARED_PREF_LOCATION_TRACKING_ENABLED, policy.isLocationTrackingEnabled());

        policyEditor.putFloat(SHARED_PREF_KEY_CENTER_LAT,
                policy.getCenterLatitude());
        policyEditor.putFloat(SHARED_PREF_KEY_CENTER_LONG,
                policy.getCenterLongitude());
        policyEditor.putFloat(SHARED_PREF_KEY_RADIUS, policy.getRadius());
        policyEditor.putString(SHARED_PREF_KEY_RADIUS_UNIT, policy
                .getRadiusUnit().name());
        policyEditor.putFloat(SHARED_PREF_KEY_PRECISION, policy.getPrecision());
        policyEditor.putString(SHARED_PREF_KEY_PRECISION_UNIT, policy
                .getPrecisionUnit().name());
        policyEditor.putLong(SHARED_PREF_KEY_POLL_INTERVAL,
                policy.getPollInterval());
        policyEditor.putString(SHARED_PREF_KEY_POLL_INTERVAL_UNIT, policy
                .getPollIntervalUnit().name());
        policyEditor.putLong(SHARED_PREF_KEY_GPS_TIMEOUT,
                policy.getGpsTimeout());
        policyEditor.putString(SHARED_PREF_KEY_GPS_TIMEOUT_UNIT, policy
                .getGpsTimeoutUnit().name());
        policyEditor.putBoolean(SHARED_PREF_KEY_WIPE_ACTION_ENABLED,
                policy.isSelectiveWipeOnBreachEnabled());
        policyEditor.putBoolean(SHARED_PREF_KEY_WIPE_DELAY_ENABLED,
                policy.isSelectiveWipeDelayEnabled());
        policyEditor.putLong(SHARED_PREF_KEY_WIPE_DELAY,
                policy.getSelectioveWipeDelay());
        policyEditor.putString(SHARED_PREF_KEY_WIPE_DELAY_UNIT, policy
                .getSelectioveWipeDelayUnit().name());
        policyEditor.putBoolean(SHARED_PREF_KEY_NOTIFICATION_ENABLED,
                policy.isNotificationOnBreachEnabled());
        policyEditor.putBoolean(SHARED_PREF_KEY_LOCK_ACTION_ENABLED,
                policy.isDeviceLockOnBreachEnabled());
        policyEditor
                .putString(SHARED_PREF_KEY_LOCK_PIN, policy.getDeviceLockPIN());
        policyEditor.putBoolean(SHARED_PREF_KEY_LOCK_DELAY_ENABLED,
                policy.isDeviceLockDelayEnabled());
        policyEditor
                .putLong(SHARED_PREF_KEY_LOCK_DELAY, policy.getDeviceLockDelay());
        policyEditor.putString(SHARED_PREF_KEY_LOCK_DELAY_UNIT, policy
                .getDeviceLockDelayUnit().name());
        policyEditor.apply();

        return true;
    }



    /**
     * Clears the whole file first, so keys this path never writes fall back to their read
     * defaults: precision 0 FEET, location tracking true, and the status NOT_BREACHED. Location
     * jobs are cancelled next so none keeps running under the old policy. Unit strings are stored
     * exactly as given and later go through valueOf in getPolicy.
     */
    private static boolean storePolicy(Context context, GeoFence geofencePolicy) {

        logger.d("Calling the cleanup policy to clear previous parameter and save latest policy");
        cleanupPolicy(context);
        logger.d("Cancel any existing location jobs");
        LocationJob.cancelJobs();
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor policyEditor = sharedPreferences.edit();
        policyEditor.putBoolean(SHARED_PREF_GEOFENCE_ENABLED,
                geofencePolicy.isEnableGeoFencing());
        policyEditor.putString(SHARED_PREF_KEY_POLICY_XML,
                geofencePolicy.toString());
        // Poll interval, radius, center, warning flag and GPS timeout come from the GeoFence
        // sub-objects, and Double values are narrowed to float for storage.
        policyEditor.putLong(SHARED_PREF_KEY_POLL_INTERVAL, geofencePolicy.getPollInterval().getValue());
        policyEditor.putString(SHARED_PREF_KEY_POLL_INTERVAL_UNIT, geofencePolicy.getPollInterval().getUnit());
        policyEditor.putFloat(SHARED_PREF_KEY_RADIUS, geofencePolicy.getRadius().getValue().floatValue());
        policyEditor.putString(SHARED_PREF_KEY_RADIUS_UNIT, geofencePolicy.getRadius().getUnit());
        policyEditor.putFloat(SHARED_PREF_KEY_CENTER_LAT, geofencePolicy.getCenter().getLatitude().floatValue());
        policyEditor.putFloat(SHARED_PREF_KEY_CENTER_LONG, geofencePolicy.getCenter().getLongitude().floatValue());
        policyEditor.putBoolean(SHARED_PREF_KEY_NOTIFICATION_ENABLED, geofencePolicy.getBreachInfo().getShouldWarn());
        policyEditor.putLong(SHARED_PREF_KEY_GPS_TIMEOUT, geofencePolicy.getTimeout().getValue());
        policyEditor.putString(SHARED_PREF_KEY_GPS_TIMEOUT_UNIT, geofencePolicy.getTimeout().getUnit());
        // Only action codes 1 and 2 write action keys; with any other code both action flags read
        // back false, so a breach only sets the status to BREACHED after reporting.
        if(geofencePolicy.getBreachInfo().getAction().intValue() == BREACH_ACTION_WIPE) {
            logger.d("Storing geofencepolicy,wipe on breach is enabled");
            policyEditor.putBoolean(SHARED_PREF_KEY_WIPE_ACTION_ENABLED, true);
            policyEditor.putBoolean(SHARED_PREF_KEY_WIPE_DELAY_ENABLED, geofencePolicy.getBreachInfo().isDelay());
            // The delay is narrowed to int and then widened to long; for example action 1 with a
            // delay of 5 and unit MINUTES stores the wipe action as true, the wipe delay as 5 and
            // the wipe delay unit as "MINUTES", and sets both lock flags to false.
            policyEditor.putLong(SHARED_PREF_KEY_WIPE_DELAY, geofencePolicy.getBreachInfo().getValue().intValue());
            policyEditor.putString(SHARED_PREF_KEY_WIPE_DELAY_UNIT, geofencePolicy.getBreachInfo().getUnit());
            policyEditor.putBoolean(SHARED_PREF_KEY_LOCK_ACTION_ENABLED, false);
            policyEditor.putBoolean(SHARED_PREF_KEY_LOCK_DELAY_ENABLED, false);

        } else if(geofencePolicy.getBreachInfo().getAction().intValue() == BREACH_ACTION_LOCK) {
            logger.d("Storing geofencepolicy,lock on breach is enabled");
            // With the lock action the PIN is stored as well; the wipe flags are set to false, so
            // getPolicy never sees both actions on from this path.
            policyEditor.putBoolean(SHARED_PREF_KEY_LOCK_ACTION_ENABLED, true);
            policyEditor.putBoolean(SHARED_PREF_KEY_LOCK_DELAY_ENABLED, geofencePolicy.getBreachInfo().isDelay());
            policyEditor.putLong(SHARED_PREF_KEY_LOCK_DELAY, geofencePolicy.getBreachInfo().getValue().intValue());
            policyEditor.putString(SHARED_PREF_KEY_LOCK_DELAY_UNIT, geofencePolicy.getBreachInfo().getUnit());
            policyEditor.putString(SHARED_PREF_KEY_LOCK_PIN, geofencePolicy.getBreachInfo().getDeviceLockPin());
            policyEditor.putBoolean(SHARED_PREF_KEY_WIPE_ACTION_ENABLED, false);
            policyEditor.putBoolean(SHARED_PREF_KEY_WIPE_DELAY_ENABLED, false);

        }
        policyEditor.apply();

        return true;

    }

    /**
     * Stores the URL under whatever key the caller passes, normally one of the two public report
     * URL keys. cleanupPolicy and every GeoFence store remove these values too.
     */
    public static void setPendingDataReportUrl(Context context, String url, String pendingDataReportUrlSharedPrefKey) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor policyEditor = sharedPreferences.edit();
        policyEditor.putString(pendingDataReportUrlSharedPrefKey, url);
        policyEditor.apply();

    }

    /**
     * Returns null when no URL is stored under the key.
     */
    public static String getPendingDataReportUrl(Context context, String pendingDataReportUrlSharedPrefKey) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        return sharedPreferences.getString(pendingDataReportUrlSharedPrefKey, null);
    }

    /**
     * Deletes only the given key and leaves the policy and the other URL untouched.
     */
    public static void removePendingDataReportUrl(Context context, String pendingDataReportUrlSharedPrefKey) {
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor policyEditor = sharedPreferences.edit();
        policyEditor.remove(pendingDataReportUrlSharedPrefKey);
        policyEditor.apply();

    }

    /**
     * Updates both the cached object and the stored key, so the status holds across getPolicy
     * refreshes; the cached policy must already be loaded, because it is used without a null
     * check.
     */
    public static void setPolicyStatus(Context context,
                                       GeofencePolicy.Status status) {
        policy.setStatus(status);

        SharedPreferences sharedPreferences = context
                .getSharedPreferences(SHARED_PREF_GEOFENCE_POLICY,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor policyEditor = sharedPreferences.edit();
        policyEditor.putString(SHARED_PREF_KEY_STATUS, status.name());
        policyEditor.apply();
    }

    /**
     * Treats the breach as not caused by disabled location services.
     */
    public static void onBreach(Context context) {
        onBreach(context, false);
    }

    /**
     * Sets the status back to NOT_BREACHED before the non-breach result is reported, and does the
     * reporting on a new thread so the calling thread does not wait for it.
     */
    public static void onResolvedBreach(Context context)
    {
        logger.i("Device has resolved Perimeter breach.");
        setPolicyStatus(context, GeofencePolicy.Status.NOT_BREACHED);

        new Thread() {
            @Override
            public void run() {


                GeofenceClient.sendGeofenceResult(context,false,false);

            }
        }.start();
    }



    /**
     * The toast is shown on the calling thread, which needs a Looper for Toast, before the
     * reporting and the lock or wipe decision run on a new thread; the flag is passed through to
     * the breach report.
     */
    public static void onBreach(Context context, boolean isLocationServiceDisabled) {
        logger.w("Device has breached its Perimeter. Notifying and taking action according to the policy");
        notifyOnBreach(context);





        new Thread() {
            @Override
            public void run() {
                handleOnBreach(context, isLocationServiceDisabled);

            }
        }.start();
    }

    /**
     * Reports the breach and sends the analytics event before acting. Lock is checked first, so
     * when both lock and wipe are enabled only the lock path runs; with neither enabled the status
     * is only set to BREACHED.
     */
    private static void handleOnBreach(Context context, boolean isLocationServiceDisabled) {
        logger.d("handleonbreach called");
        GeofenceClient.sendGeofenceResult(context, true,isLocationServiceDisabled);


        AnalyticsHelper.sendCustomEvent("SecurityPolicy","GeofenceBreach");

        if (policy.isDeviceLockOnBreachEnabled()) {
            logger.d("Processing the device lock");
            processDeviceLock(context);
        } else if (policy.isSelectiveWipeOnBreachEnabled()) {
            logger.d("Processing the selective wipe");
            processSelectiveWipe(context);
        } else {
            //Setting status for Geofence breach,since alert will be sent
            setPolicyStatus(context, GeofencePolicy.Status.BREACHED);

        }
    }


    /**
     * Does nothing unless the warning flag is set; String.format with no arguments returns the
     * resource text with any format escapes resolved.
     */
    private static void notifyOnBreach(Context context) {
        if (policy.isNotificationOnBreachEnabled()) {
            logger.i("Notifying Device for its Perimeter breach.");

            Toast.makeText(
                    context,
                    String.format(context.getResources().getString(
                            R.string.geofenceBreach)), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * With a delay, a status of NOT_BREACHED or BREACHED starts the delay (which sets
     * PENDING_BREACH), while PENDING_BREACH means the delay was already started, so the lock
     * happens now. Without a delay the lock is enforced right away.
     */
    private static void processDeviceLock(Context context) {
        if (policy.isDeviceLockOnBreachEnabled()) {
            logger.i("Locking device due to perimeter breach.");
            if (policy.isDeviceLockDelayEnabled()) {
                switch (policy.getStatus()) {
                    case NOT_BREACHED:
                    case BREACHED:
                        scheduleDeviceLock(context);
                        break;
                    case PENDING_BREACH:
                        enforceDeviceLock(context);
                        break;
                    default:
                        break;
                }
            } else {
                enforceDeviceLock(context);
            }
        } else {
            logger.i("No on-breach device lock policy enabled.");
        }
    }



    /**
     * A delay of 0 millis locks at once. Otherwise the status becomes PENDING_BREACH and the Timer
     * task only schedules a one-time location job when the delay ends; the lock itself waits for
     * breach handling to run again while the status is still pending.
     */
    private static void scheduleDeviceLock(Context context) {
        if(policy.getDeviceLockDelayInMillis() == 0)
        {
            enforceDeviceLock(context);
        }
        else
        {
            setPolicyStatus(context, GeofencePolicy.Status.PENDING_BREACH);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LocationJob.scheduleOneTimeJob(context);
                    // Cancelling from inside the task ends the Timer background thread after its
                    // single run, so no idle thread is left alive.
                    timer.cancel();
                }
            }, policy.getDeviceLockDelayInMillis());
            logger.w("Scheduled a geofence device lock in " + policy.getDeviceLockDelayInMillis());
        }
    }

    /**
     * Sets the status to BREACHED before locking through the EMM provider chosen for this context,
     * passing the stored PIN, which is null when the policy stored none.
     */
    private static void enforceDeviceLock(Context context) {
        logger.w("Enforcing a geofence device lock");
        setPolicyStatus(context, GeofencePolicy.Status.BREACHED);
        EMMProviderFactory.getEMMType(context).lock(context,policy.getDeviceLockPIN(),131072);
    }

    /**
     * Uses the same status steps as the lock path, but picks a full wipe when the app is device
     * owner and a selective wipe otherwise. Both delayed paths take their delay from the selective
     * wipe settings.
     */
    private static void processSelectiveWipe(Context context) {
        if (policy.isSelectiveWipeOnBreachEnabled()) {
            if (policy.isSelectiveWipeDelayEnabled()) {
                logger.i("Wiping device due to perimeter breach.");
                switch (policy.getStatus()) {
                    case NOT_BREACHED:
                    case BREACHED:
                        if(EMMUtil.isDeviceOwner(context)){
                            scheduleFullWipe(context);
                            logger.d("Scheduled full wipe now");
                        }else{
                            scheduleSelectiveWipe(context);
                            logger.d("Scheduled selective wipe now");
                        }
                        break;
                    case PENDING_BREACH:
                        if(EMMUtil.isDeviceOwner(context)){
                            enforceFullWipe(context);
                        }else{
                            enforceSelectiveWipe(context);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                if(EMMUtil.isDeviceOwner(context)){
                    enforceFullWipe(context);
                }else{
                    enforceSelectiveWipe(context);
                }
            }
        } else {
            logger.i("No on-breach device selective wipe policy enabled.");
        }
    }


    /**
     * Works like scheduleDeviceLock but uses the selective wipe delay: 0 millis wipes at once, and
     * any other value sets PENDING_BREACH and schedules a one-time location job when the delay
     * ends.
     */
    private static void scheduleSelectiveWipe(Context context) {
        if(policy.getSelectiveWipeDelayInMillis() == 0)
        {
            enforceSelectiveWipe(context);
        }
        else
        {
            setPolicyStatus(context, GeofencePolicy.Status.PENDING_BREACH);

            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LocationJob.scheduleOneTimeJob(context);
                    timer.cancel();
                }
            }, policy.getSelectiveWipeDelayInMillis());
            logger.w("Scheduled a geofence selective wipe in " + policy.getSelectiveWipeDelayInMillis());
        }
    }

    /**
     * Sets the status to BREACHED and then hands the wipe to the helper's scheduleSelectiveWipe.
     */
    private static void enforceSelectiveWipe(Context context) {
        logger.w("Enforcing a geofence selective wipe");
        setPolicyStatus(context, GeofencePolicy.Status.BREACHED);
        TellelinHelper.scheduleSelectiveWipe(context);
    }

    /**
     * Takes its delay from the selective wipe delay, the only wipe delay the policy stores, and
     * sets PENDING_BREACH and the Timer in the same way as the other schedulers.
     */
    private static void scheduleFullWipe(final Context context) {
        if(policy.getSelectiveWipeDelayInMillis() == 0)
        {
            enforceFullWipe(context);
        }
        else
        {
            setPolicyStatus(context, GeofencePolicy.Status.PENDING_BREACH);
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    LocationJob.scheduleOneTimeJob(context);
                    timer.cancel();
                }
            }, policy.getSelectiveWipeDelayInMillis());
            logger.w("Scheduled a geofence full wipe in " + policy.getSelectiveWipeDelayInMillis());
        }
    }

    /**
     * Sets the status to BREACHED before calling AdminUtil.wipe with true and this class's logger.
     */
    private static void enforceFullWipe(Context context) {
        logger.w("Enforcing a geofence full wipe");
        setPolicyStatus(context, GeofencePolicy.Status.BREACHED);
        AdminUtil.wipe(context, true, logger);
    }
}
