package com.beldario.appid1900.callbacks;

/**
 * Host contract of the route panel: each endpoint is picked, swapped or restored, and a route
 * generated, through it.
 */
public interface MapCallbacks {

    void setToLocation(double lat, double lon, String name);

    void openDirectionFragment(boolean loadHistory);

    void pickPointFromCatalog(boolean isFrom);

    void setMyLocationAsPoint(boolean isFrom);

    void pickPointFromFavorites(boolean isFrom);

    void swapPoints();

    void onDrawerClosed();

    void loadSavedFrom();

    void loadSavedTo();

    void closeDirectionFragment();

    boolean startRouteGeneration();
}
