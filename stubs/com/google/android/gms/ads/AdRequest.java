package com.google.android.gms.ads;

import android.os.Bundle;

/**
 * Stand-in for Google Mobile Ads (AdMob): an ad request; test devices, keywords and extras are
 * accepted and dropped, as no ad server is asked (the real SDK can't run here).
 */
public class AdRequest {

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addKeyword(String keyword) {
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        /**
         * Keeps nothing given to the builder, unlike the SDK.
         */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
