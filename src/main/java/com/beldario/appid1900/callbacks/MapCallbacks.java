package com.beldario.appid1900.callbacks;

/**
 * Map state notifications; isReady lets callers check before driving the map.
 */
public interface MapCallbacks {

    void onPositionChanged(double lat, double lon, String description);

    void onVisibilityChanged(boolean visible);

    /**
     * Pure callback interface; implementations decide when each notification fires.
     */
    void onEnabledChanged(boolean enabled);

    void onFocusChanged(boolean focused);

    void onSoundToggled(boolean enabled);

    void onPause2();

    void onResumeMap();

    void onStartMap();

    void onTilt();

    void onViewReady();

    boolean isReady();
}
