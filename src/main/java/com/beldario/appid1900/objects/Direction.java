package com.beldario.appid1900.objects;

import java.io.Serializable;

/**
 * One end of a route (start or destination): its label, coordinates and whether it follows my
 * location. Saved in the preferences and in the instance state.
 */
public class Direction implements Serializable {

    /**
     * Serializable with no serialVersionUID: changing the fields changes the computed id, and
     * earlier saved copies then fail to deserialize.
     */
    private String name;
    private double latitude;
    private double longitude;
    private boolean myPosition;

    public Direction() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isMyPosition() {
        return myPosition;
    }

    public void setMyPosition(boolean myPosition) {
        this.myPosition = myPosition;
    }

    @Override
    public String toString() {
        return "Direction{name=" + name + ", latitude=" + latitude + ", longitude=" + longitude
                + ", myPosition=" + myPosition + "}";
    }
}
