package geofence;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.form.GeofenceWidget;
import app.prefs.LocationPrefs;

/**
 * GeofenceWidget tags each of its items with whether the last stored location lies inside one of
 * the item's circular fences, built by GeofenceFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {

    private static String fence(Integer radius, Double lat, Double lng) throws Exception {
        JSONObject fence = new JSONObject();
        if (radius != null) fence.put("radius", radius);
        if (lat != null) fence.put("centre_loc", new JSONObject().put("lat", lat).put("long", lng));
        return fence.toString();
    }

    private static JSONObject item(String... fences) {
        return new JSONObject(java.util.Collections.singletonMap("geofence", "[" + String.join(",", fences) + "]"));
    }

    @Test
    public void itemsAreTaggedInsideOrOutsideOfTheirFences() throws Exception {
        LocationPrefs here = new LocationPrefs(RuntimeEnvironment.getApplication());
        here.setLatitude(18.5200);
        here.setLongitude(73.8500);
        JSONArray items = new JSONArray()
                // ~15 m away, radius 100 m
                .put(item(fence(100, 18.5201, 73.8501)))
                // ~1.5 km away
                .put(item(fence(100, 18.5300, 73.8600)))
                // a fence without a radius or a centre is skipped, the next one counts
                .put(item(fence(null, 18.52, 73.85), fence(50, null, null), fence(100, 18.52, 73.85)))
                // 1 m outside the radius
                .put(item(fence(110, 18.5210, 73.8500)));
        GeofenceWidget widget = new GeofenceWidget(new JSONObject().put("type", "geofence")
                .put("value", items.toString()));

        widget.markInsideGeofences();

        JSONArray tagged = new JSONArray(widget.getValue());
        assertEquals(true, tagged.getJSONObject(0).get("inside"));
        assertEquals(false, tagged.getJSONObject(1).get("inside"));
        assertEquals(true, tagged.getJSONObject(2).get("inside"));
        assertEquals(false, tagged.getJSONObject(3).get("inside"));
    }
}
