/*
 * Keeps the newest GPS fix: the constructor registers for updates only when fine location is
 * already granted, and each fix that arrives replaces the stored one.
 */
package com.dordaria.auxi.CustomClass;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;

public class GPSTracker implements LocationListener {

    private Location location;

    @SuppressLint("MissingPermission")
    public GPSTracker(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Without the permission the request would throw a SecurityException, so the tracker
            // is never registered and location stays null.
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Zero minimum time and distance ask for every fix the provider delivers.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }
}
