package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads (AdMob): the common part of the ad views. It shows a plain grey
 * placeholder with the word "Ad"; loading "succeeds" at once (the real SDK can't run here).
 */
public abstract class BaseAdView extends FrameLayout {
    private static final String TAG = "AdView";

    private final TextView placeholder;
    private String adUnitId;
    private AdListener adListener;

    public BaseAdView(Context context) {
        super(context);
        placeholder = new TextView(context);
        placeholder.setText("Ad");
        placeholder.setTextColor(Color.DKGRAY);
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setAdSize(AdSize adSize) {
        placeholder.setMinHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "loadAd " + adUnitId);
        // Calls onAdLoaded at once and never fails; the SDK loads asynchronously.
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }
}
