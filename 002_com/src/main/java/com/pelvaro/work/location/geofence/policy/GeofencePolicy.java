/*
 * A holder for the geofence policy, with a getter and setter per field and nested enums that turn
 * stored numbers into standard units. Distances are floats converted to metres with LengthUnit,
 * and durations are longs converted to milliseconds with TimeUnit. The two InMillis helpers
 * combine a delay with its unit. The unit fields default to FEET and MINUTES, so a value set
 * without its unit is read in those units. Status starts at NOT_BREACHED, and LocationJob reads it
 * to decide whether a check starts or resolves a breach.
 */
package com.pelvaro.work.location.geofence.policy;

/**
 * The geofence policy the server sends (parsed by GeofencePolicyHandler): the fence's centre and
 * radius, how often and how precisely the location is taken, and what a breach does (notify, lock
 * the device, selective wipe), each with an optional delay. Status tells whether the device is
 * outside the fence.
 */
public class GeofencePolicy {

    /**
     * LocationJob treats PENDING_BREACH and BREACHED alike: both count as breached, and both are
     * resolved when a fix falls back inside the fence.
     */
    public enum Status { NOT_BREACHED, PENDING_BREACH, BREACHED }

    /**
     * This enum is distinct from java.util.concurrent.TimeUnit, which LocationJob also imports, so
     * code that needs both must name one of them fully.
     */
    public enum TimeUnit {
        SECONDS(1000L), MINUTES(60 * 1000L), HOURS(60 * 60 * 1000L), DAYS(24 * 60 * 60 * 1000L);

        private final long m_millis;

        TimeUnit(long millis) { m_millis = millis; }

        /**
         * A plain product with no overflow check or range limit; for example 3 DAYS gives
         * 259,200,000 ms, and a negative value stays negative.
         */
        public long toMillis(long value) { return value * m_millis; }
    }

    public enum LengthUnit {
        /**
         * Each constant holds the number of metres in one unit; for example 2 KILOMETERS gives
         * 2000 m and 100 FEET gives 30.48 m.
         */
        FEET(0.3048f), METERS(1f), KILOMETERS(1000f), MILES(1609.344f);

        private final float m_meters;

        LengthUnit(float meters) { m_meters = meters; }

        public float toMeters(float value) { return value * m_meters; }
    }

    /**
     * The coordinates are degrees stored as float, so they keep only about seven significant
     * digits.
     */
    private float centerLatitude;
    private float centerLongitude;
    /**
     * The radius is read in radiusUnit; for example 500 with the default FEET is 152.4 m in
     * LocationJob's comparison.
     */
    private float radius;
    private LengthUnit radiusUnit = LengthUnit.FEET;
    private long gpsTimeout;
    private TimeUnit gpsTimeoutUnit = TimeUnit.MINUTES;
    private long pollInterval;
    private TimeUnit pollIntervalUnit = TimeUnit.MINUTES;
    private float precision;
    private LengthUnit precisionUnit = LengthUnit.FEET;
    private boolean selectiveWipeOnBreachEnabled;
    private boolean selectiveWipeDelayEnabled;
    /**
     * Read together with selectioveWipeDelayUnit by getSelectiveWipeDelayInMillis. The separate
     * selectiveWipeDelayEnabled flag is not consulted by that helper.
     */
    private long selectioveWipeDelay;
    private TimeUnit selectioveWipeDelayUnit = TimeUnit.MINUTES;
    private boolean notificationOnBreachEnabled;
    private boolean deviceLockOnBreachEnabled;
    /**
     * Null until set.
     */
    private String deviceLockPIN;
    private boolean deviceLockDelayEnabled;
    private long deviceLockDelay;
    private TimeUnit deviceLockDelayUnit = TimeUnit.MINUTES;
    private boolean notifyIfGPSDisabled;
    private boolean geofenceEnabled;
    private boolean locationTrackingEnabled;
    /**
     * A new policy counts as inside the fence until a check finds otherwise.
     */
    private Status status = Status.NOT_BREACHED;

    public float getCenterLatitude() { return centerLatitude; }
    public void setCenterLatitude(float v) { centerLatitude = v; }
    public float getCenterLongitude() { return centerLongitude; }
    public void setCenterLongitude(float v) { centerLongitude = v; }
    public float getRadius() { return radius; }
    public void setRadius(float v) { radius = v; }
    public LengthUnit getRadiusUnit() { return radiusUnit; }
    public void setRadiusUnit(LengthUnit v) { radiusUnit = v; }
    public long getGpsTimeout() { return gpsTimeout; }
    public void setGpsTimeout(long v) { gpsTimeout = v; }
    public TimeUnit getGpsTimeoutUnit() { return gpsTimeoutUnit; }
    public void setGpsTimeoutUnit(TimeUnit v) { gpsTimeoutUnit = v; }
    public long getPollInterval() { return pollInterval; }
    public void setPollInterval(long v) { pollInterval = v; }
    public TimeUnit getPollIntervalUnit() { return pollIntervalUnit; }
    public void setPollIntervalUnit(TimeUnit v) { pollIntervalUnit = v; }
    public float getPrecision() { return precision; }
    public void setPrecision(float v) { precision = v; }
    public LengthUnit getPrecisionUnit() { return precisionUnit; }
    public void setPrecisionUnit(LengthUnit v) { precisionUnit = v; }
    public boolean isSelectiveWipeOnBreachEnabled() { return selectiveWipeOnBreachEnabled; }
    public void setSelectiveWipeOnBreachEnabled(boolean v) { selectiveWipeOnBreachEnabled = v; }
    public boolean isSelectiveWipeDelayEnabled() { return selectiveWipeDelayEnabled; }
    public void setSelectiveWipeDelayEnabled(boolean v) { selectiveWipeDelayEnabled = v; }
    public long getSelectioveWipeDelay() { return selectioveWipeDelay; }
    public void setSelectioveWipeDelay(long v) { selectioveWipeDelay = v; }
    public TimeUnit getSelectioveWipeDelayUnit() { return selectioveWipeDelayUnit; }
    public void setSelectioveWipeDelayUnit(TimeUnit v) { selectioveWipeDelayUnit = v; }
    public boolean isNotificationOnBreachEnabled() { return notificationOnBreachEnabled; }
    public void setNotificationOnBreachEnabled(boolean v) { notificationOnBreachEnabled = v; }
    public boolean isDeviceLockOnBreachEnabled() { return deviceLockOnBreachEnabled; }
    public void setDeviceLockOnBreachEnabled(boolean v) { deviceLockOnBreachEnabled = v; }
    public String getDeviceLockPIN() { return deviceLockPIN; }
    public void setDeviceLockPIN(String v) { deviceLockPIN = v; }
    public boolean isDeviceLockDelayEnabled() { return deviceLockDelayEnabled; }
    public void setDeviceLockDelayEnabled(boolean v) { deviceLockDelayEnabled = v; }
    public long getDeviceLockDelay() { return deviceLockDelay; }
    public void setDeviceLockDelay(long v) { deviceLockDelay = v; }
    public TimeUnit getDeviceLockDelayUnit() { return deviceLockDelayUnit; }
    public void setDeviceLockDelayUnit(TimeUnit v) { deviceLockDelayUnit = v; }
    public boolean isNotifyIfGPSDisabled() { return notifyIfGPSDisabled; }
    public void setNotifyIfGPSDisabled(boolean v) { notifyIfGPSDisabled = v; }
    public boolean isGeofenceEnabled() { return geofenceEnabled; }
    public void setGeofenceEnabled(boolean v) { geofenceEnabled = v; }
    public boolean isLocationTrackingEnabled() { return locationTrackingEnabled; }
    public void setLocationTrackingEnabled(boolean v) { locationTrackingEnabled = v; }
    public Status getStatus() { return status; }
    public void setStatus(Status v) { status = v; }

    /**
     * Returns the converted delay whether or not the delay flag is set; for example 10 MINUTES
     * gives 600,000 ms.
     */
    public long getSelectiveWipeDelayInMillis() {
        return selectioveWipeDelayUnit.toMillis(selectioveWipeDelay);
    }

    /**
     * Converts the same way as the wipe delay; for example 2 HOURS gives 7,200,000 ms, even when
     * deviceLockDelayEnabled is false.
     */
    public long getDeviceLockDelayInMillis() {
        return deviceLockDelayUnit.toMillis(deviceLockDelay);
    }
}
