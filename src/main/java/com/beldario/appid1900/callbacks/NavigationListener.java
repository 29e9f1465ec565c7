package com.beldario.appid1900.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

/**
 * Navigation contract exposing the current location and GraphHopper instruction list.
 */
public interface NavigationListener {

    void announce(String message);
    /**
     * Returns true when the given location lies within 100 m of a route vertex.
     */
    boolean isOnRoute(Location location);
    void deleteRoute(boolean resetSearchUi);
    void setMyLocationAsPoint(boolean isFrom);
    void closeNavigatorFragment();
    boolean startRouteGeneration();
    InstructionList getInstructions();
    Location getCurrentLocation();
}
