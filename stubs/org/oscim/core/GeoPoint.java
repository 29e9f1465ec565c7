package org.oscim.core;

/**
 * Stand-in for vtm (the vector map renderer): a point in degrees (the real renderer can't run
 * here).
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
