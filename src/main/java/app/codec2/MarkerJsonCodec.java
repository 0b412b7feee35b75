/*
 * Converts one map marker to and from a JSON object holding type "marker", a value array of {lat,
 * long} objects and the note. toJson wraps the single position in a one-element array, the same
 * layout the polygon and polyline codecs write. fromJson reads that array back through the marker
 * builder.
 */
package app.codec2;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.codec.JsonShapeCodec;
import map.overlay.MarkerItem;

public class MarkerJsonCodec implements JsonShapeCodec<MarkerItem> {
    @Override
    public JSONObject toJson(MarkerItem o) {
        JSONObject result = new JSONObject();
        try {
            JSONObject coordinate = new JSONObject();
            LatLng position = o.getPosition();
            coordinate.put("lat", position.latitude);
            coordinate.put("long", position.longitude);

            result.putOpt("type", "marker");
            JSONArray val = new JSONArray();
            val.put(coordinate);
            result.putOpt("value", val);
            // putOpt skips a null note, so the key is absent and fromJson later reads it as an
            // empty label.
            result.putOpt("note", o.getNote());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public MarkerItem fromJson(JSONObject jsonObject) {
        MarkerItem.MarkerBuilder builder = new MarkerItem.MarkerBuilder();
        try {
            // The value is fetched as a string and parsed again. If it is missing, the empty
            // string makes JSONArray throw, the catch logs it, and build runs with only the
            // builder's defaults and no label.
            JSONArray val = new JSONArray(jsonObject.optString("value"));
            for (int i = 0; i < val.length(); i++) {
                JSONObject coordinate = val.optJSONObject(i);
                // Each element replaces the position, so with several coordinates the last one
                // wins. A missing lat or long becomes 0.0.
                builder.setPosition(coordinate.optDouble("lat", 0.0), coordinate.optDouble("long", 0.0));
            }
            builder.setLabel(jsonObject.optString("note", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }
}
