package com.beldario.appid1900.callbacks;

/**
 * Host contract of the purchase screen and of the billing results.
 */
public interface RouteListener {
    void onStart();
    void onBuyClicked(int position);
    void hideAds();
    void closeBuyScreen();
    void hidePromos();
    void onStop();
}
