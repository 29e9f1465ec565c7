package com.beldario.appid1900.objects;

import java.io.Serializable;

/**
 * A point that can travel in an intent or a saved route: coordinates, plus the zoom and label of
 * a link that opens the map.
 */
public class MyGeoPoint implements Serializable {

    private double latitude;
    private double longitude;
    /**
     * zoom and label have no getters. The two-argument constructor leaves them 0 and null.
     * Serializable with no serialVersionUID, so changing fields breaks saved copies.
     */
    private int zoom;
    private String label;

    public MyGeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public MyGeoPoint(double latitude, double longitude, int zoom, String label) {
        this(latitude, longitude);
        this.zoom = zoom;
        this.label = label;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
