/*
 * Builds a CircleGeofence from stored JSON: setJson stores the object and returns the factory,
 * then build reads it. The single lazily created instance shares that JSON with every caller.
 */
package geofence;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceFactory {
    private JSONObject json;

    private static GeofenceFactory instance;

    public static GeofenceFactory getInstance() {
        if(instance == null)
            instance = new GeofenceFactory();
        return instance;
    }

    public Geofence build(){

        Geofence geofence = null;


        if(json != null){
            try {
                // radius is required: if it is missing, getInt throws, the trace is printed and
                // build returns null.
                int radius = json.getInt("radius");
                JSONObject centre = json.optJSONObject("centre_loc");
                // A missing centre_loc, or a missing lat or long inside it, falls back to 0, so
                // {"radius":50} yields radius 50 centred at (0, 0).
                if (centre == null)
                    centre = new JSONObject();
                double centerLat = centre.optDouble("lat", 0);
                double centerLng = centre.optDouble("long", 0);

                geofence = new CircleGeofence();
                geofence.setRadius(radius);
                geofence.setCenter(new LatLng(centerLat, centerLng));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return geofence;
    }

    public GeofenceFactory setJson(JSONObject json) {
        this.json = json;
        return this;
    }
}
