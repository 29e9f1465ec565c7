package com.beldario.appid1900.map_module.search;

/**
 * One search result: a geocoder's address, or a place of the content database (its name, with its
 * server_id), and its point.
 */
public class AddressItem {

    private String address;
    /**
     * Latitude and longitude stay 0.0 until set, which cannot be told apart from a real point at
     * 0,0.
     */
    private double latitude;
    private double longitude;
    // "" for a geocoder's address.
    private String serverId = "";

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

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        // Passing null stores null, so getServerId is not guaranteed to return "".
        this.serverId = serverId;
    }
}
