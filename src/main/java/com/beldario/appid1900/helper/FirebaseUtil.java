/*
 * Sends Firebase Analytics events only if analytics was allowed when the instance was built.
 * Otherwise the field stays null and logEvent drops events, so a later consent change needs a new
 * instance.
 */
package com.beldario.appid1900.helper;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.beldario.appid1900.MyApplication;

public class FirebaseUtil {
    private FirebaseAnalytics firebaseAnalytics;

    public FirebaseUtil() {
        if (Prefs.isCanSendAnalytics()) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
        }
    }

    public void logEvent(String eventName, Bundle bundle) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }
}
