package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads (AdMob): start-up of the SDK, only logged (the real SDK can't
 * run here).
 */
public class MobileAds {
    private static final String TAG = "MobileAds";

    public static void initialize(Context context) {
        // Only logs, where the SDK starts up.
        Log.d(TAG, "initialize");
    }
}
