/*
 * Stand-in for the analytics library's HitBuilders (Google Play services): builds a hit as a map
 * of parameters, as the library does.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> m_params = new HashMap<String, String>();

        public EventBuilder() {
            m_params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) { m_params.put("&ec", category); return this; }
        public EventBuilder setAction(String action) { m_params.put("&ea", action); return this; }
        public EventBuilder setLabel(String label) { m_params.put("&el", label); return this; }
        public EventBuilder setValue(long value) { m_params.put("&ev", Long.toString(value)); return this; }

        public Map<String, String> build() { return new HashMap<String, String>(m_params); }
    }

    public static class ScreenViewBuilder {
        private final Map<String, String> m_params = new HashMap<String, String>();

        public ScreenViewBuilder() {
            m_params.put("&t", "screenview");
        }

        public ScreenViewBuilder setCustomDimension(int index, String dimension) {
            m_params.put("&cd" + index, dimension);
            return this;
        }

        public Map<String, String> build() { return new HashMap<String, String>(m_params); }
    }
}
