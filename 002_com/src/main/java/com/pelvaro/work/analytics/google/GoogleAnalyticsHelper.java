/*
 * Sends Google Analytics events, screen views and custom dimensions through trackers held in a
 * static map keyed by name. Only the instance method getTracker adds entries, building each
 * tracker from the app's tracker XML and giving it the client id from AnalyticsHelper; the static
 * senders use only the entry under APP_TRACKER. Until getTracker has run for APP_TRACKER, and
 * again after stopAnalytics clears the map, every send is dropped without error.
 */
package com.pelvaro.work.analytics.google;

import android.content.Context;

import com.pelvaro.work.analytics.AnalyticsHelper;
import com.pelvaro.work.log.Logger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tellelin.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GoogleAnalyticsHelper
{

    /**
     * Static, so shared by every instance and by the static senders; getTracker adds entries and
     * stopAnalytics empties it.
     */
    private static HashMap<String, Tracker> sTrackers = new HashMap<String, Tracker>();
    public static String APP_TRACKER = "APP_TRACKER";
    /**
     * Last client id fetched, shared by all trackers; it stays null while AnalyticsHelper returns
     * null, which makes getTracker fetch again on each call.
     */
    private static String sClientId = null;
    private static final Logger m_logger = Logger.getLogger(GoogleAnalyticsHelper.class.getSimpleName());

    /**
     * Gets the tracker object for the desired tracker name
     * 
     * @param dwTracker
     * @return
     */

    synchronized public Tracker getTracker(Context context, String dwTracker)
    {
        // Every new name gets its own tracker, but all are built from the same XML, so names
        // differ only as map keys.
        if(!sTrackers.containsKey(dwTracker))
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            m_logger.d("Loading GA tracker for production == ");
            Tracker t = analytics.newTracker(R.xml.analytics_app_tracker);
            setClientId(context, t);
            sTrackers.put(dwTracker, t);
        }

        Tracker gaTracker = sTrackers.get(dwTracker);
        if(sClientId == null)
        {
            m_logger.d("sClientId not set, setting it");
            setClientId(context, gaTracker);
        }

        return gaTracker;
    }

    /**
     * A null id leaves the tracker's own client id in place, yet null is still cached in sClientId
     * so the next getTracker retries.
     */
    private void setClientId(Context context, Tracker t)
    {
        String strClientId = AnalyticsHelper.getClientId(context);
        m_logger.d("Client Id for GA == " + strClientId);
        if(strClientId != null)
        {
            m_logger.i("setting client Id for tracker...");
            t.setClientId(strClientId);
        }
        sClientId = strClientId;
    }

    /**
     * Sends custom events of type category, action to the tracker APP_TRACKER
     * 
     * @param category
     * @param action
     */

    public static void sendCustomEvent(String category, String action)
    {
        // Without an APP_TRACKER entry the event is dropped silently; the same holds for every
        // sender below.
        if(sTrackers.containsKey(APP_TRACKER))
        {
            Tracker appTracker = sTrackers.get(APP_TRACKER);
            appTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).build());
        }
    }

    public static void sendCustomEvent(String category, String action, String label)
    {
        if(sTrackers.containsKey(APP_TRACKER))
        {
            Tracker appTracker = sTrackers.get(APP_TRACKER);
            appTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        }
    }

    public static void sendCustomEvent(String category, String action, String label, long value)
    {
        if(sTrackers.containsKey(APP_TRACKER))
        {
            Tracker appTracker = sTrackers.get(APP_TRACKER);
            // A null or empty label is left off, giving a value-only event.
            if(label == null || label.isEmpty())
            {
                appTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setValue(value).build());
            }
            else
            {
                appTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(value).build());
            }
        }
    }

    /**
     * Sends screen view events to the tracker APP_TRACKER
     * 
     * @param screenName
     */
    public static void sendScreenView(String screenName)
    {
        if(sTrackers.containsKey(APP_TRACKER))
        {
            Tracker appTracker = sTrackers.get(APP_TRACKER);
            // The screen name stays set on the tracker, so later hits from it carry it too.
            appTracker.setScreenName(screenName);
            appTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Sends custom dimension data for the screen / activity name metnioned
     * 
     * @param screenName
     * @param dimensionValues
     */
    public static void sendDimensions(String screenName, Map<Integer, String> dimensionValues)
    {
        if(sTrackers.containsKey(APP_TRACKER))
        {
            Tracker appTracker = sTrackers.get(APP_TRACKER);
            appTracker.setScreenName(screenName);
            Iterator<Integer> keys = dimensionValues.keySet().iterator();

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
            // Each entry becomes a custom dimension whose index is the key, so {3: "MAM_Only", 4:
            // "Unknown"} sends dimensions 3 and 4 on one screen-view hit; an empty map sends a
            // plain screen view, and a null key throws when unboxed.
            while(keys.hasNext())
            {
                int key = keys.next();
                builder = builder.setCustomDimension(key, dimensionValues.get(key));
            }
            appTracker.send(builder.build());
        }
    }

    // clear the list of trackers

    public static void stopAnalytics()
    {
        m_logger.i("clearing tracker & stopping analytics");
        // sClientId is not reset, so a tracker created after this gets the client id again only
        // because creation always calls setClientId.
        sTrackers.clear();
    }
}
