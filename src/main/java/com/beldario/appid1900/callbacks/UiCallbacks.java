package com.beldario.appid1900.callbacks;

/**
 * Host contract of the catalog: a map or place opened, or a route point picked from the history.
 */
public interface UiCallbacks {
    void setRoutePoint(String lat, String lon, String name, boolean isFrom);
    void hideKeyboard();
    void onLoadStart();
    void onLoadEnd();
    void onPlaceShown();
    void onMapShown(boolean shown, String mapName);
    void showMapPlaces(String mapId);
    void showPlace(String serverId);
}
