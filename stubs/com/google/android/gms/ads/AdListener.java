package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (AdMob): ad events for a view (the real SDK can't run here).
 */
public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
