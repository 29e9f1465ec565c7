/*
 * Events, errors and build only write to the log, and Builder ignores its settings, unlike the
 * real Flurry SDK.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for Flurry Analytics: the session start, events and errors go to the log (the real SDK
 * can't run here).
 */
public class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "logEvent " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.d(TAG, "onError " + errorId + ": " + message, throwable);
    }

    public static class Builder {
        public Builder withLogEnabled(boolean logEnabled) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public void build(Context context, String apiKey) {
            Log.d(TAG, "session started");
        }
    }
}
