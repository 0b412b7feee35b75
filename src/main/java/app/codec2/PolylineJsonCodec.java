/*
 * Converts a polyline overlay to and from a JSON object with type "polyline", an ordered value
 * array of {lat, long} points, and the note. Decoding feeds each point to a PolylineItem builder
 * in array order, then sets the label from note (empty if absent) and builds.
 */
package app.codec2;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.codec.JsonShapeCodec;
import map.overlay.PolylineItem;

public class PolylineJsonCodec implements JsonShapeCodec<PolylineItem> {

    @Override
    public JSONObject toJson(PolylineItem o) {
        JSONObject result = new JSONObject();
        try {
            JSONArray val = new JSONArray();
            for (LatLng position : o.getPoints()) {
                JSONObject coordinate = new JSONObject();
                coordinate.put("lat", position.latitude);
                coordinate.put("long", position.longitude);
                val.put(coordinate);
            }
            result.putOpt("type", "polyline");
            result.putOpt("value", val);
            // With a null note nothing is put, and fromJson falls back to "".
            result.putOpt("note", o.getNote());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public PolylineItem fromJson(JSONObject jsonObject) {
        PolylineItem.PolylineBuilder builder = new PolylineItem.PolylineBuilder();
        try {
            // If value is absent, the empty string fails to parse. The logged exception leaves the
            // builder without points or label.
            JSONArray val = new JSONArray(jsonObject.optString("value"));
            for (int i = 0; i < val.length(); i++) {
                JSONObject coordinate = val.optJSONObject(i);
                // Points keep their array order. Absent lat or long reads as 0.0, e.g. {"long": 3}
                // becomes (0.0, 3.0).
                builder.addPoint(coordinate.optDouble("lat", 0.0), coordinate.optDouble("long", 0.0));
            }
            builder.setLabel(jsonObject.optString("note", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }
}
