/*
 * Stands in for fused location (com.google.android.gms:play-services-location), which needs Google
 * Play services and cannot run here.
 * LocationSettingsResponse: the result of a successful SettingsClient.checkLocationSettings. The
 * app reads nothing from it; its arrival means the settings are satisfied.
 */
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
