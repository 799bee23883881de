/*
 * Turns LocationManager updates from the GPS and network providers into calls on a Play services
 * LocationListener, and signals once per start that location is ready. Updates are registered on
 * create, start and resume and removed on pause and stop. The connected flag makes isConnected
 * fire once between a start or resume and the next stop. getLocation works apart from all this,
 * reading the cached last fix without waiting for updates.
 */
package com.syvelix.ziptown.classes;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.location.LocationListener;

/**
 * The device's location for a screen, from android.location.LocationManager. The screen calls
 * the on*GPS methods from its own lifecycle: updates run between create/start/resume and
 * pause/stop and go to the screen's LocationListener. Once started, isConnected() is posted to
 * the main thread, so it runs after the screen's current lifecycle step has finished.
 */
public class GPSClass {

    private static final String TAG = "GPSClass";
    /**
     * Minimum time between updates, in milliseconds (10 s); with a minimum distance of 0, only
     * time limits them.
     */
    private static final long UPDATE_INTERVAL = 10000;

    private LocationListener locationListener;
    private GoogleAPIConnected googleAPIConnected;
    private LocationManager locationManager;
    private android.location.LocationListener updatesListener;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True from the first connect until onStopGPS; onPauseGPS leaves it set, so a pause and resume
     * do not post isConnected again.
     */
    private boolean connected = false;

    public interface GoogleAPIConnected {
        void isConnected();
    }

    public GPSClass(Activity activity, LocationListener listener, GoogleAPIConnected googleAPIConnected) {
        this.locationListener = listener;
        this.googleAPIConnected = googleAPIConnected;
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        updatesListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Each fix from either provider is passed straight on, so the screen may get two
                // interleaved streams.
                locationListener.onLocationChanged(location);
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
        };
    }

    /**
     * Last known location, from GPS first and then the network; null when there is none or
     * the location permission is missing.
     */
    public Location getLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                // The network fix is used only when GPS has none, even if the network one is
                // newer.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            return location;
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
            return null;
        }
    }

    public void onCreateGPS() {
        startUpdates();
    }

    public void onStartGPS() {
        startUpdates();
        connect();
    }

    public void onResumeGPS() {
        startUpdates();
        connect();
    }

    public void onPauseGPS() {
        stopUpdates();
    }

    public void onStopGPS() {
        stopUpdates();
        connected = false;
    }

    private void connect() {
        if (connected) {
            return;
        }
        // The flag is set before posting, so a start followed by a resume posts one Runnable, not
        // two.
        connected = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                googleAPIConnected.isConnected();
            }
        });
    }

    private void startUpdates() {
        try {
            // A provider that is off is skipped until the next lifecycle call; registering the
            // same listener again replaces its earlier request for that provider.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, UPDATE_INTERVAL, 0, updatesListener);
            }
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, UPDATE_INTERVAL, 0, updatesListener);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
        }
    }

    private void stopUpdates() {
        // One call removes both provider registrations, since they share updatesListener.
        locationManager.removeUpdates(updatesListener);
    }
}
