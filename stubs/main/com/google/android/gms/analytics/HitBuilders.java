// Stand-in for com.google.android.gms.analytics.HitBuilders of play-services-analytics-impl, which
// is not served. Only the members the app calls; the builders hold the fields in a map that
// Tracker.send takes, and nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
    public static class EventBuilder
    {
        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder()
        {
            // Plain key names are used here, whereas the library's builders use parameter keys
            // such as &t and &ec.
            params.put("type", "event");
        }

        public EventBuilder setCategory(String category)
        {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action)
        {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label)
        {
            params.put("label", label);
            return this;
        }

        public EventBuilder setValue(long value)
        {
            params.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<String, String>(params);
        }
    }

    public static class ScreenViewBuilder
    {
        public Map<String, String> build()
        {
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", "screenview");
            return params;
        }
    }
}
