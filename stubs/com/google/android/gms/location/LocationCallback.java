/*
 * Stands in for fused location (com.google.android.gms:play-services-location), which needs Google
 * Play services and cannot run here.
 * LocationCallback: receives the updates asked for with
 * FusedLocationProviderClient.requestLocationUpdates. As in the library, the base class takes no
 * action on a result; subclasses override onLocationResult.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
        // The library's base implementation ignores the result as well.
    }
}
