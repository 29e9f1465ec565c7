/*
 * Forwards errors and events to Flurry only while Prefs allows analytics. The check runs on every
 * call, so a consent change applies at once, and blocked calls are dropped silently.
 */
package com.beldario.appid1900.helper;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class FlurryUtil {

    public static void onError(String errorId, String message, Exception e) {
        if (Prefs.isCanSendAnalytics()) {
            FlurryAgent.onError(errorId, message, e);
        }
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        if (Prefs.isCanSendAnalytics()) {
            FlurryAgent.onError(errorId, message, throwable);
        }
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (Prefs.isCanSendAnalytics()) {
            FlurryAgent.logEvent(eventId, parameters);
        }
    }
}
