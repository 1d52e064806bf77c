/*
 * Stand-in for the crash-reporting library (Firebase Crashlytics, whose client needs Play
 * services). It keeps the collection switch, user id and custom keys, collects no crash reports
 * and so never has unsent ones; nothing is sent anywhere.
 */
package com.google.firebase.crashlytics;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics s_instance = new FirebaseCrashlytics();

    private boolean m_collectionEnabled = true;
    private String m_userId;
    private final Map<String, String> m_keys = new HashMap<String, String>();

    public static FirebaseCrashlytics getInstance() {
        return s_instance;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        m_collectionEnabled = enabled;
    }

    public synchronized boolean isCrashlyticsCollectionEnabled() {
        return m_collectionEnabled;
    }

    public synchronized void setUserId(String userId) {
        m_userId = userId;
    }

    public synchronized void setCustomKey(String key, int value) {
        m_keys.put(key, Integer.toString(value));
    }

    /** No reports are collected, so none are waiting. */
    public Task<Boolean> checkForUnsentReports() {
        return new Task<Boolean>(Boolean.FALSE);
    }

    public void sendUnsentReports() {
    }
}
