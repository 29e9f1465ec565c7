/*
 * Declares what a host offers for managing map markers: adding, updating and removing single
 * markers, loading or restoring them in bulk, tracking, panel visibility, and several yes-or-no
 * queries.
 */
package com.beldario.appid1900.callbacks;

import android.util.SparseArray;

import com.beldario.appid1900.objects.Marker;

import java.util.HashMap;

public interface MarkerController {

    void clearMarkers();

    boolean hasMarkers();

    void showPanel();

    void hidePanel();

    void refreshMarkers();

    void startTracking();

    boolean isTracking();

    void stopTracking();

    void addMarker(Marker marker);

    /**
     * Each SparseArray entry holds one marker's attributes as a string-keyed map, and the boolean
     * result is left to the implementer.
     */
    boolean loadMarkers(SparseArray<HashMap<String, String>> array);

    void selectAll();

    void abandonRoute();

    boolean isAvailable();

    void addPlace(HashMap<String, String> detail);

    void removeMarker(Marker marker);

    boolean restoreMarkers(SparseArray<HashMap<String, String>> array);

    boolean hasLabel(String label);

    void showPremiumOffer(int position);

    void updateMarker(Marker marker);

    boolean canOpen(String url);

    boolean isSupported(String resource);

    boolean isEmpty();
}
