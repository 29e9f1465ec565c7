package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google Mobile Ads (AdMob): the banner view, a plain "Ad" placeholder (the real SDK
 * can't run here).
 */
public class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
