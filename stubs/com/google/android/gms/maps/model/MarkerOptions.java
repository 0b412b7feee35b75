/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * MarkerOptions: the settings a marker is made from (position, draggable, visible);
 * GoogleMap.addMarker reads them. Each setter returns the options for chaining, as in the library.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    private boolean draggable;

    private boolean visible = true;

    public MarkerOptions position(LatLng latLng) {
        if (latLng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = latLng;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isVisible() {
        return visible;
    }
}
