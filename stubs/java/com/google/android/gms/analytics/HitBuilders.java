// Stand-in for com.google.android.gms.analytics.HitBuilders (play-services-analytics-impl is not served).
// Only the event builder, with the Measurement Protocol keys of an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {

        private final Map<String, String> params = new HashMap<String, String>();

        public EventBuilder() {
            params.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(params);
        }
    }
}
