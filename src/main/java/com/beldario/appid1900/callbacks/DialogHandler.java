package com.beldario.appid1900.callbacks;

/**
 * Host contract of the rating prompt: later, feedback for a low rating, or the store listing.
 */
public interface DialogHandler {

    void onRateLater();

    void sendFeedback();

    void openStore(String packageName);
}
