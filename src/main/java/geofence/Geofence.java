/*
 * Holds the centre point and integer radius that geofence shapes share. The base contains throws,
 * so point tests need a subclass such as CircleGeofence that overrides it.
 */
package geofence;

import com.google.android.gms.maps.model.LatLng;

public class Geofence {
    private LatLng center;
    private int radius;

    /**
     * True when either point is null or when any coordinate of either point is nonzero; only two
     * non-null points both at exactly (0, 0) give false.
     */
    public boolean isUnset(LatLng store){
        return store == null
                || getCenter() == null
                || store.latitude != 0.0 || store.longitude != 0.0
                || getCenter().latitude != 0.0 || getCenter().longitude != 0.0;
    }

    public boolean contains(LatLng latLng){
        // to override where needed
        throw new NullPointerException();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
