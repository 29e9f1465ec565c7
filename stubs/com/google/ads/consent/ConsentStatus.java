package com.google.ads.consent;

/**
 * Stand-in for the Google consent SDK: the user's ad consent (the real SDK can't run here).
 */
public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
