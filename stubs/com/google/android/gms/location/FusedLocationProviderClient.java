/*
 * Stands in for fused location (com.google.android.gms:play-services-location), which needs Google
 * Play services and cannot run here.
 * FusedLocationProviderClient: serves location updates from Android's own LocationManager. The
 * provider follows the request's priority: GPS first for high accuracy, network location first
 * for balanced or low power accuracy (each falling back to the other when it is off), the passive
 * provider for "no power". Updates are asked for at the request's interval and smallest
 * displacement, and none reaches the callback sooner than the fastest interval after the last.
 * As in the library, registrations are kept per callback across client instances, a second
 * request for the same callback replaces the first, and a missing location permission fails the
 * returned task with the SecurityException.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final Map<LocationCallback, LocationListener> REGISTRATIONS = new HashMap<>();

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager getManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static String chooseProvider(LocationManager manager, int priority) {
        if (priority == LocationRequest.PRIORITY_NO_POWER) {
            return LocationManager.PASSIVE_PROVIDER;
        }
        String first = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String second = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (manager.isProviderEnabled(first)) {
            return first;
        }
        if (manager.isProviderEnabled(second)) {
            return second;
        }
        // Neither is on: register with the preferred one, which delivers once it is turned on.
        return manager.getAllProviders().contains(first) ? first : second;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper();
            if (looper == null) {
                throw new IllegalStateException("Can't create handler inside thread that has not called Looper.prepare()");
            }
        }
        LocationManager manager = getManager();
        if (manager == null) {
            return Tasks.forException(new IllegalStateException("Location is not available on this device"));
        }
        removeRegistration(manager, callback);
        CallbackListener listener = new CallbackListener(callback, request.getFastestInterval());
        try {
            manager.requestLocationUpdates(chooseProvider(manager, request.getPriority()),
                    request.getInterval(), request.getSmallestDisplacement(), listener, looper);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationManager manager = getManager();
        if (manager != null) {
            removeRegistration(manager, callback);
        }
        return Tasks.forResult(null);
    }

    private static void removeRegistration(LocationManager manager, LocationCallback callback) {
        LocationListener previous;
        synchronized (REGISTRATIONS) {
            previous = REGISTRATIONS.remove(callback);
        }
        if (previous != null) {
            manager.removeUpdates(previous);
        }
    }

    /**
     * Passes each fix on as a one-location LocationResult. The provider callbacks other than
     * onLocationChanged are declared because they are abstract before Android 11.
     */
    private static final class CallbackListener implements LocationListener {

        private final LocationCallback callback;

        private final long fastestIntervalMs;

        private long lastDeliveredMs = -1;

        CallbackListener(LocationCallback callback, long fastestIntervalMs) {
            this.callback = callback;
            this.fastestIntervalMs = fastestIntervalMs;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (lastDeliveredMs >= 0 && now - lastDeliveredMs < fastestIntervalMs) {
                return;
            }
            lastDeliveredMs = now;
            callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Provider status is not part of the fused API; nothing reaches the callback.
        }

        @Override
        public void onProviderEnabled(String provider) {
            // Updates resume by themselves once the provider is on.
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Updates pause by themselves while the provider is off.
        }
    }
}
