/*
 * Converts a list of Overlay items to a JSONArray and back.
 */
package app.codec;

import java.util.List;

import org.json.JSONArray;

import map.base.Overlay;

public interface JsonListCodec {
        JSONArray toJsonArray(List<Overlay> items);
        List<Overlay> fromJsonArray(JSONArray jsonArray);
    }
