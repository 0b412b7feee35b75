/*
 * Converts a polygon overlay to and from a JSON object with type "polygon", a value array of {lat,
 * long} objects in vertex order, and the note. fromJson walks that array, adds each vertex to a
 * PolygonItem builder, sets the label from note and builds.
 */
package app.codec2;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.codec.JsonShapeCodec;
import map.overlay.PolygonItem;

public class PolygonJsonCodec implements JsonShapeCodec<PolygonItem> {
    @Override
    public JSONObject toJson(PolygonItem o) {
        JSONObject result = new JSONObject();
        try {
            JSONArray val = new JSONArray();
            for (LatLng position : o.getPoints()) {
                JSONObject coordinate = new JSONObject();
                coordinate.put("lat", position.latitude);
                coordinate.put("long", position.longitude);
                val.put(coordinate);
            }
            result.putOpt("type", "polygon");
            result.putOpt("value", val);
            // A null note is skipped by putOpt, so decoding yields an empty label.
            result.putOpt("note", o.getNote());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public PolygonItem fromJson(JSONObject jsonObject) {
        PolygonItem.PolygonBuilder builder = new PolygonItem.PolygonBuilder();
        try {
            // A missing value parses as an empty string and throws. The catch then skips both the
            // vertices and the label.
            JSONArray val = new JSONArray(jsonObject.optString("value"));
            for (int i = 0; i < val.length(); i++) {
                JSONObject coordinate = val.optJSONObject(i);
                // Vertices are added in array order, so order survives a round trip. A missing
                // coordinate defaults to 0.0, e.g. {"lat": 5} adds (5.0, 0.0).
                builder.addPoint(coordinate.optDouble("lat", 0.0), coordinate.optDouble("long", 0.0));
            }
            builder.setLabel(jsonObject.optString("note", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return builder.build();
    }
}
