/*
 * Converts between one coordinate pair and the marker array shape
 * [{"type":"marker","value":[{"lat":…,"long":…}],"note":""}]. parseLocation reads back only the
 * first marker of the first entry.
 */
package livetracking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.form.Coordinates;

public class LocationJson {
    public static JSONArray buildLocationArray(double latitude, double longitude) {
        JSONArray data = new JSONArray();
        try {

            JSONObject value = new JSONObject();
            value.putOpt("lat", latitude);
            value.putOpt("long", longitude);

            JSONObject obj = new JSONObject();
            obj.put("type", "marker");
            JSONArray markers = new JSONArray();
            markers.put(value);
            obj.put("value", markers);
            obj.put("note", "");

            data.put(obj);
        } catch (JSONException e) {
            // If a put fails, the trace is printed and the array is returned without the entry.
            e.printStackTrace();
        }
        return data;
    }

    public static Coordinates parseLocation(String fieldValue) {
        try {
            JSONArray jsonArray = new JSONArray(fieldValue);
            // Returns null for an empty array, a non-object first entry, a missing or empty value
            // array, or text that does not parse as a JSON array.
            if(jsonArray.length() == 0) return null;

            JSONObject object = jsonArray.optJSONObject(0);
            if(object == null) return null;

            JSONArray val = object.optJSONArray("value");
            if(val == null) return null;

            if(val.length() > 0 ) {
                JSONObject json = val.optJSONObject(0);
                if(json == null) return null;

                Coordinates coordinates = new Coordinates();
                // optDouble yields NaN when lat or long is missing or not numeric, so a marker
                // without them still returns Coordinates.
                coordinates.setLatitude(json.optDouble("lat"));
                coordinates.setLongitude(json.optDouble("long"));
                return coordinates;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
