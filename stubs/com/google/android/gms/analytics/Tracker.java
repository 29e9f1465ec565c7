package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Google Analytics: a tracker whose hits go to the log (the real SDK can't run here).
 */
public class Tracker {
    private static final String TAG = "Tracker";

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void send(Map<String, String> params) {
        // Logs only; the SDK sends hits.
        Log.d(TAG, trackingId + " send " + params);
    }
}
