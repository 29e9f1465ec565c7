package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics: builds the parameters of an event hit (the real SDK can't run
 * here).
 */
public class HitBuilders {

    public static class EventBuilder {
        /**
         * Plain keys, unlike the SDK's &ec, &ea and &el.
         */
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder setCategory(String category) {
            params.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            params.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return params;
        }
    }
}
