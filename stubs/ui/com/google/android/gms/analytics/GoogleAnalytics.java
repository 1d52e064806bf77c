/*
 * Stand-in for the analytics library of Google Play services (not served from Maven Central).
 * It hands out trackers that keep their hits in memory and send nothing anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics s_instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (s_instance == null) {
            s_instance = new GoogleAnalytics();
        }
        return s_instance;
    }

    /** The configuration resource is not read: the stand-in has nothing to configure. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
