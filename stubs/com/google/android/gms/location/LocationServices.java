/*
 * Stands in for fused location (com.google.android.gms:play-services-location), which needs Google
 * Play services and cannot run here.
 * LocationServices: the entry point that hands out the clients, which here work on Android's own
 * LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
