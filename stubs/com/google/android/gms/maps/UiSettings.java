/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * UiSettings: which of the map's own controls show. It holds the flags, all on at first as in
 * the library; with no renderer no control is drawn.
 */
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean compassEnabled = true;

    private boolean myLocationButtonEnabled = true;

    private boolean zoomControlsEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
