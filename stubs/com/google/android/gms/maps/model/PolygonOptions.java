/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * PolygonOptions: the outline vertices, in order, that GoogleMap.addPolygon encloses.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

    private final List<LatLng> points = new ArrayList<>();

    public PolygonOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
