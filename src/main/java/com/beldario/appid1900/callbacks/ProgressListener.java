package com.beldario.appid1900.callbacks;

/**
 * Host contract of the promo pop-up: its premium offer and its closing.
 */
public interface ProgressListener {
    void onBuyPremium(int code);
    void onPopUpClosed(boolean closed);
}
