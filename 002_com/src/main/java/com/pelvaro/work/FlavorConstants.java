/*
 * Holds flavor flags, feature-flag alarm intervals in milliseconds (86,400,000 release, 900,000
 * debug) and per-build key strings.
 */
package com.pelvaro.work;

public class FlavorConstants {
    public static final boolean isQAPackage = false;
    public static final long FEATURE_FLAG_ALARM_INTERVAL = 24 * 60 * 60 * 1000; // 1 day
    public static final long FEATURE_FLAG_ALARM_INTERVAL_DEBUG = 15 * 60 * 1000; // 15 minutes

    public static final String LDKEY = "api_key <LAUNCHDARKLY_MOBILE_KEY>";

    public static final String LDKEY_DEBUG = "api_key <LAUNCHDARKLY_MOBILE_KEY_DEBUG>";
}
