package com.beldario.appid1900.callbacks;

import android.location.Location;

import com.graphhopper.util.InstructionList;

/**
 * Navigation contract exposing the current location and GraphHopper instruction list.
 */
public interface NavigationListener {

    void announce(String message);
    /**
     * Returns true when the given location is judged off the route.
     */
    boolean checkDeviation(Location location);
    void enableVoice(boolean enabled);
    void onFocusChanged(boolean focused);
    void recalculate();
    boolean isReady();
    InstructionList getInstructions();
    Location getCurrentLocation();
}
