/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * Polygon: an area GoogleMap.addPolygon placed. It holds its outline, stroke colour (ARGB, black at
 * first) and clickable flag, and remove() takes it off the map that made it. Nothing is drawn.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {

    private final Runnable onRemove;

    private final List<LatLng> points;

    private int strokeColor = 0xff000000;

    private boolean clickable;

    private boolean removed;

    /**
     * Made by GoogleMap.addPolygon; onRemove takes the polygon out of that map's list.
     */
    public Polygon(PolygonOptions options, Runnable onRemove) {
        this.onRemove = onRemove;
        this.points = new ArrayList<>(options.getPoints());
    }

    /**
     * A copy: changing the returned list does not move the outline.
     */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setStrokeColor(int color) {
        this.strokeColor = color;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    /**
     * Takes the polygon off its map. A second call does nothing.
     */
    public void remove() {
        if (removed) {
            return;
        }
        removed = true;
        onRemove.run();
    }
}
