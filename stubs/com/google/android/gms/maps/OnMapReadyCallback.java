/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * OnMapReadyCallback: told by SupportMapFragment.getMapAsync when its GoogleMap is ready.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
