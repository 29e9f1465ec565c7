/*
 * Adds an interstitial ad to the directions screen. On creation it registers itself as the route
 * listener of the inherited interstitialTrigger and starts loading one ad, whose unit id is read
 * from a stored preference. When the trigger calls showInterstitial, the ad appears only if the
 * inherited adLimiter allows it and the load has finished; otherwise the call does nothing.
 */
package com.beldario.appid1900.activities;

import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.beldario.appid1900.callbacks.RouteListener;
import com.beldario.appid1900.helper.AdmobUtil;

public abstract class BaseInterstitialActivity extends GetDirectionsActivity implements RouteListener {

    public static String bannerTag = "banner_tag";
    public static String presetValue = "066580bd4b3a7578d1640b7df6000998184f82aca3c5a563";

    private InterstitialAd interstitialAd;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        interstitialTrigger.setListener(this);

        loadInterstitial();
    }

    private void loadInterstitial() {
        // The preference value goes into setAdUnitId unchecked, and one load is started per
        // onCreate.
        String admobId = preferencesManager.loadStringPreferences("admob_number");

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(admobId);

        AdRequest adRequest = AdmobUtil.getRequest();

        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void showInterstitial() {
        if (adLimiter.isAllowed(this)) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
