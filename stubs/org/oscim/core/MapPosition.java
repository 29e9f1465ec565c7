package org.oscim.core;

/**
 * Stand-in for vtm (the vector map renderer): a map position kept as centre in degrees, zoom
 * level, bearing and tilt (the real renderer can't run here).
 */
public class MapPosition {
    /**
     * Stored as given; vtm converts to projected x, y and a scale.
     */
    private double latitude;
    private double longitude;
    private int zoomLevel;
    private float bearing;
    private float tilt;

    public MapPosition setPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public MapPosition setZoomLevel(int zoomLevel) {
        this.zoomLevel = zoomLevel;
        return this;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    public MapPosition setBearing(float bearing) {
        this.bearing = bearing;
        return this;
    }

    public float getBearing() {
        return bearing;
    }

    public MapPosition setTilt(float tilt) {
        this.tilt = tilt;
        return this;
    }

    public float getTilt() {
        return tilt;
    }

    public void copy(MapPosition other) {
        latitude = other.latitude;
        longitude = other.longitude;
        zoomLevel = other.zoomLevel;
        bearing = other.bearing;
        tilt = other.tilt;
    }
}
