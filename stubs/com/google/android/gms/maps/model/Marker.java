/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * Marker: a marker that GoogleMap.addMarker placed. It holds its position, title and flags, and
 * remove() takes it off the map that made it. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    private final Runnable onRemove;

    private final LatLng position;

    private boolean draggable;

    private boolean visible;

    private String title;

    private boolean removed;

    /**
     * Made by GoogleMap.addMarker; onRemove takes the marker out of that map's list.
     */
    public Marker(MarkerOptions options, Runnable onRemove) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("Position must be specified in MarkerOptions");
        }
        this.onRemove = onRemove;
        this.position = options.getPosition();
        this.draggable = options.isDraggable();
        this.visible = options.isVisible();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Takes the marker off its map. A second call does nothing.
     */
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        onRemove.run();
    }
}
