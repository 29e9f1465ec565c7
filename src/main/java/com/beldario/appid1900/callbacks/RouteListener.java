package com.beldario.appid1900.callbacks;

/**
 * Callback contract for a route's lifecycle, from start through step changes to stop.
 */
public interface RouteListener {
    void onStart();
    void onStepChanged(int step);
    void onArrival();
    void onReroute();
    void onDeviation();
    void onStop();
}
