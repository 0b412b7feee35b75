/*
 * Stands in for Google Maps (com.google.android.gms:play-services-maps), which cannot run here.
 * CameraUpdate: a camera move made by CameraUpdateFactory, a new target and/or a new zoom level,
 * which GoogleMap.animateCamera applies to its camera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    /** The new camera target, or null to keep the current one. */
    final LatLng target;

    /** The new zoom level, or NaN to keep the current one. */
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
