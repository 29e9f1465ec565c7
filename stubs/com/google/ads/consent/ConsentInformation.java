package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the Google consent SDK: it answers at once with ConsentStatus.UNKNOWN and a
 * request location outside the EEA (the real SDK can't run here).
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        // Answers UNKNOWN at once, without the SDK's server request.
        listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return false;
    }
}
