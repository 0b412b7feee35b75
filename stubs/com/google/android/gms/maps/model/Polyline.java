/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * Polyline: a line GoogleMap.addPolyline placed. It holds its vertices, colour (ARGB, black at
 * first) and clickable flag, and remove() takes it off the map that made it. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final Runnable onRemove;

    private final List<LatLng> points;

    private int color = 0xff000000;

    private boolean clickable;

    private boolean removed;

    /**
     * Made by GoogleMap.addPolyline; onRemove takes the line out of that map's list.
     */
    public Polyline(PolylineOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.points = new ArrayList<>(options.getPoints());
    }

    /**
     * A copy: changing the returned list does not move the line.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Takes the line off its map. A second call does nothing.
     */
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        onRemove.run();
    }
}
