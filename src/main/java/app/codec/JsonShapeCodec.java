/*
 * Converts a model of type SHAPE_MODEL to a JSONObject and back.
 */
package app.codec;

import org.json.JSONObject;

public interface JsonShapeCodec<SHAPE_MODEL> {
        JSONObject toJson(SHAPE_MODEL shapeModel) ;
        SHAPE_MODEL fromJson(JSONObject shapeJson);
    }
