/*
 * Builds a new AdMob ad request on each call, shaped by the user's ad-personalisation preference
 * read from Prefs.
 */
package com.beldario.appid1900.helper;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

public class AdmobUtil {

    public static AdRequest getRequest() {
        Bundle extras = new Bundle();
        // Caps ad content at the PG maturity rating; the value reaches AdMob through the extras
        // bundle.
        extras.putString("max_ad_content_rating", "PG");
        // When Prefs reports tailored ads as off, "npa" set to "1" asks for non-personalised ads;
        // otherwise the key is absent.
        if (!Prefs.isTailorAds()) extras.putString("npa", "1");
        // The listed test devices receive test ads instead of live ones, the keywords add travel
        // context to targeting, and the extras bundle goes to the AdMob adapter only.
        return new AdRequest.Builder()
                .addTestDevice("EC3104ADF2550DFBE80430DF8A87A901")
                .addTestDevice("BBDF3482153CF1DA4974C4E01B7DC0D5")
                .addTestDevice("CE20BF2A9E06DD2492E7B6D45F366C3B")
                .addTestDevice("50CDF905BCA48C56EC7348B759380F0A")
                .addTestDevice("444A7A75CD3B316255B5E724832FE783")
                .addTestDevice("5F4C49C9E2C4215CB641ED2747826010")
                .addTestDevice("FEE2D0C3A66D29F93520BB7A404111D9")
                .addTestDevice("204BF06F3EBB8268C36C5DA0885B4F0E")
                .addKeyword("travel")
                .addKeyword("maps")
                .addKeyword("navigation")
                .addKeyword("flights")
                .addKeyword("hotels")
                .addKeyword("guide")
                .addKeyword("trip")
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
    }

}
