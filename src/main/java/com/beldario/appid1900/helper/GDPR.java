/*
 * Works out whether analytics may be sent from the stored consent status and the user's region,
 * and saves the result to Prefs for FlurryUtil and FirebaseUtil.
 */
package com.beldario.appid1900.helper;

import android.util.Log;

import com.google.ads.consent.ConsentInformation;
import com.beldario.appid1900.MyApplication;

public class GDPR {
    public static final int UNKNOWN = 0;
    public static final int ALLOW = 1;
    public static final int DISALLOW = 2;

    private static final String TAG = "GDPR";

    public static void saveIsUseAnalyticsStatus() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(MyApplication.getAppContext());
        // In the EEA, or where the location is unknown, only an explicit ALLOW enables analytics;
        // elsewhere anything but DISALLOW, including UNKNOWN, enables it.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) { // is EU
            Log.d(TAG, "User is EU");
            Prefs.setCanUserSendAnalytics(Prefs.getAnalyticsConsentStatus() == ALLOW);
        } else {
            Log.d(TAG, "User is NOT EU");
            Prefs.setCanUserSendAnalytics(Prefs.getAnalyticsConsentStatus() != DISALLOW);
        }
    }
}
