/*
 * One stroke of an annotation path, a Bounds value plus a short type code, with JSON conversion
 * shaped like Annotation's. The points travel as a string made by AppUtils2.boundsToString and are
 * read back by AppUtils2.parseBounds.
 */
package app.annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;

public class Stroke implements Serializable {

    public static String TYPE_MOVE = "m";
    public static String TYPE_QUERY = "q";

    private Bounds points = new Bounds();
    private String type = "m";

    public static Stroke fromJson(JSONObject jo) {
        Stroke mModel = new Stroke();
        if (jo == null) {
            // Unlike Annotation.fromJson, a null object gives null, so listFromJson adds a null
            // entry for each array item that is not an object.
            return null;
        }
        mModel.setPoints(AppUtils2.parseBounds(jo.optString("points")));
        // optString gives an empty string when "type" is absent, so such a stroke gets an empty
        // type rather than the "m" default.
        mModel.setType(jo.optString("type"));
        return mModel;
    }

    public static List<Stroke> listFromJson(JSONArray ja) {
        List<Stroke> mList = new ArrayList<Stroke>();
        if (ja == null) {
            return mList;
        }
        for (int i = 0; i < ja.length(); i++) {
            mList.add(Stroke.fromJson(ja.optJSONObject(i)));
        }
        return mList;
    }

    public static JSONObject toJson(Stroke model) {
        JSONObject jObj = null;
        if (model == null) {
            return null;
        }
        try {
            jObj = new JSONObject();
            jObj.put("points", AppUtils2.boundsToString(model.getPoints()));
            jObj.put("type", model.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    public static JSONArray listToJson(List<Stroke> list) {
        JSONArray jArray = new JSONArray();
        if (list == null) {
            // Returns null rather than an empty array for a null list; the putOpt in
            // Annotation.toJson then drops the key.
            return null;
        }
        for (Stroke m : list) {
            jArray.put(toJson(m));
        }
        return jArray;
    }

    public Bounds getPoints() {
        return points;
    }

    public String getType() {
        return type;
    }

    public void setPoints(Bounds points) {
        this.points = points;
    }

    public void setType(String type) {
        this.type = type;
    }
}
