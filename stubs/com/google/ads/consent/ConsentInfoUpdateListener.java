package com.google.ads.consent;

/**
 * Stand-in for the Google consent SDK: the answer to a consent info update (the real SDK can't
 * run here).
 */
public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
