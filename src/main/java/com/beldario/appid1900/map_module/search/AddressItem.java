package com.beldario.appid1900.map_module.search;

/**
 * One geocoder address result: its text and point.
 */
public class AddressItem {

    private String address;
    private double latitude;
    private double longitude;

    public AddressItem() {
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
}
