/*
 * Keeps one latest Location. startPeriodicUpdates registers this object as the listener on each
 * chosen provider, onLocationChanged overwrites the stored fix, and stopPeriodicUpdates or
 * disconnectClient unregisters it. getLocation falls back to the newest last-known fix only while
 * no fix is stored.
 */
package com.beldario.appid1900.map_module;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.List;

/**
 * Location fixes from the platform LocationManager. An empty provider name listens to every
 * enabled provider; getLocation gives the newest fix, or the last known one before any arrives.
 */
public class MyLocationManager implements LocationListener {

    private static final String TAG = "MyLocationManager";
    private LocationManager locationManager;
    private String provider;
    private Location location;

    public MyLocationManager(Context context, String provider) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.provider = provider;
    }

    private List<String> getProviders() {
        // The enabled providers are read at each call, so a provider enabled after
        // startPeriodicUpdates is not listened to until it runs again.
        if (provider == null || provider.isEmpty()) {
            return locationManager.getProviders(true);
        }
        return Collections.singletonList(provider);
    }

    public void startPeriodicUpdates() {
        try {
            for (String name : getProviders()) {
                // Asks for at most one update per second and per 5 metres moved. The callbacks run
                // on the calling thread's Looper, which that thread must have.
                locationManager.requestLocationUpdates(name, 1000, 5, this);
            }
        } catch (SecurityException e) {
            Log.d(TAG, "No location permission: " + e.getMessage());
        }
    }

    public void stopPeriodicUpdates() {
        locationManager.removeUpdates(this);
    }

    public void disconnectClient() {
        stopPeriodicUpdates();
    }

    public Location getLocation() {
        // A stored fix is returned however old it is; the last-known lookup happens only until the
        // first one is stored.
        if (location != null) {
            return location;
        }
        try {
            for (String name : getProviders()) {
                Location last = locationManager.getLastKnownLocation(name);
                // Keeps the newest by time: with a GPS fix at time 1000 and a network fix at 2000,
                // the network fix is kept.
                if (last != null && (location == null || last.getTime() > location.getTime())) {
                    location = last;
                }
            }
        } catch (SecurityException e) {
            Log.d(TAG, "No location permission: " + e.getMessage());
        }
        return location;
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged: " + location);
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
