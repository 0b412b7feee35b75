/*
 * Tests whether a point lies within the inherited centre and radius, using the platform's distance
 * calculation in metres.
 */
package geofence;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class CircleGeofence extends Geofence{

    @Override
    public boolean contains(LatLng latLng) {
        float[] results = new float[2];
        Location.distanceBetween(latLng.latitude, latLng.longitude,
                getCenter().latitude, getCenter().longitude, results);
        // A point exactly on the edge still counts as inside, for example 100 m away with radius
        // 100.
        return !(results[0] > getRadius());
    }
}
