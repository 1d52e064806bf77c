/*
 * Stand-in for the analytics library's Tracker (Google Play services): it stamps each hit with the
 * client id and current screen and keeps it in memory; nothing leaves the device.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String m_clientId;
    private String m_screenName;
    private final List<Map<String, String>> m_hits = new ArrayList<Map<String, String>>();

    public void setClientId(String clientId) {
        m_clientId = clientId;
    }

    public void setScreenName(String screenName) {
        m_screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> stamped = new HashMap<String, String>(hit);
        if (m_clientId != null) stamped.put("&cid", m_clientId);
        if (m_screenName != null) stamped.put("&cd", m_screenName);
        m_hits.add(stamped);
    }

    public synchronized List<Map<String, String>> getHits() {
        return Collections.unmodifiableList(new ArrayList<Map<String, String>>(m_hits));
    }
}
