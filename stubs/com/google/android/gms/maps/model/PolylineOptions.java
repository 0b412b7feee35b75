/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * PolylineOptions: the vertices, in order, that GoogleMap.addPolyline draws a line through.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

    private final List<LatLng> points = new ArrayList<>();

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
