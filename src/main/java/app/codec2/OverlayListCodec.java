/*
 * Decodes a JSON array of overlay objects into Overlay instances by dispatching on each object's
 * type field to the marker, polygon or polyline codec. It encodes a list back by asking each
 * Overlay for its own JSON.
 */
package app.codec2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.codec.JsonListCodec;
import map.base.Overlay;

public class OverlayListCodec implements JsonListCodec {
    @Override
    public List<Overlay> fromJsonArray(JSONArray array) {
        List<Overlay> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            String type = item.optString("type");
            // Objects with any other or missing type are dropped, so the result can be shorter
            // than the input array.
            if ("marker".equals(type)) {
                result.add(new MarkerJsonCodec().fromJson(item));
            } else if ("polygon".equals(type)) {
                result.add(new PolygonJsonCodec().fromJson(item));
            } else if ("polyline".equals(type)) {
                result.add(new PolylineJsonCodec().fromJson(item));
            }
        }
        return result;
    }

    @Override
    public JSONArray toJsonArray(List<Overlay> items) {
        JSONArray overlays = new JSONArray();
        for (Overlay item : items) {
            // Encoding goes through each overlay's toJson, not through the codecs used for
            // decoding.
            overlays.put(item.toJson());
        }
        return overlays;
    }
}
