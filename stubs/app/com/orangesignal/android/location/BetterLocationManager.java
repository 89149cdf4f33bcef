/*
 * Small working replacement for OrangeSignal's BetterLocationManager over LocationManager's GPS
 * and network providers: progress ticks from 0 while waiting, each fix reported with the count so
 * far, a timeout when no fix came in time, and a call when no provider is enabled.
 */
package com.orangesignal.android.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Listens to every enabled GPS or network provider, reporting progress at 0, 1000, … 29000 ms,
 * then stopping and reporting a timeout at 30000; each fix is stored and reported with its running
 * count, and start() with neither provider enabled only reports that.
 */
public abstract class BetterLocationManager implements LocationListener {
    private static final long PROGRESS_INTERVAL = 1000;
    private static final long TIMEOUT = 30000;

    private final LocationManager locationManager;
    private final Handler handler = new Handler();
    private Location currentLocation;
    private int updateCount;
    private long elapsed;

    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (elapsed >= TIMEOUT) {
                stop();
                onLocationTimeout();
            } else {
                onLocationProgress(elapsed);
                elapsed += PROGRESS_INTERVAL;
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public BetterLocationManager(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void start() {
        stop();
        boolean requested = false;
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, 0, 0, this);
                requested = true;
            }
        }
        if (!requested) {
            onLocationProviderNotAvailable();
            return;
        }
        updateCount = 0;
        elapsed = 0;
        handler.post(progress);
    }

    public void stop() {
        handler.removeCallbacks(progress);
        locationManager.removeUpdates(this);
    }

    protected abstract void onLocationProviderNotAvailable();

    protected abstract void onLocationProgress(long time);

    protected abstract void onLocationTimeout();

    protected abstract void onUpdateLocation(Location location, int updateCount);

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        updateCount++;
        onUpdateLocation(location, updateCount);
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
