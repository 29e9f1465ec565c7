package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads (AdMob): an ad size in dp (the real SDK can't run here).
 */
public class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    final int height;

    public AdSize(int width, int height) {
        // The width is dropped, unlike the SDK's AdSize.
        this.height = height;
    }
}
