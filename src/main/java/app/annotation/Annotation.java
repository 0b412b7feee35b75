/*
 * Models one drawn annotation, with a frame, a list of strokes and free-text notes, and converts
 * it to and from org.json objects. fromJson and listFromJson rebuild annotations from parsed JSON:
 * each stroke goes through Stroke.listFromJson and the frame text through AppUtils2.parseBounds.
 * toJson and listToJson walk the same structure in reverse. The uuid is neither written nor read,
 * so every parsed annotation gets a fresh random id.
 */
package app.annotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;

public class Annotation implements Serializable {

    /**
     * Random for each instance; it survives Java serialization but not the JSON round trip.
     */
    private String uuid = UUID.randomUUID().toString();
    private List<Stroke> path = new ArrayList<Stroke>();
    private Bounds frame;
    private String notes = "";

    public static Annotation fromJson(JSONObject jo) {
        Annotation mModel = new Annotation();
        // A null object still yields an annotation with an empty path, a null frame and empty
        // notes.
        if (jo == null) {
            return mModel;
        }
        mModel.setFrame(AppUtils2.parseBounds(jo.optString("frame")));
        mModel.setPath(Stroke.listFromJson(jo.optJSONArray("path")));
        mModel.setNotes(jo.optString("notes"));
        return mModel;
    }

    public static List<Annotation> listFromJson(JSONArray ja) {
        List<Annotation> mList = new ArrayList<Annotation>();
        if (ja == null) {
            return mList;
        }
        for (int i = 0; i < ja.length(); i++) {
            mList.add(Annotation.fromJson(ja.optJSONObject(i)));
        }
        return mList;
    }

    public static JSONObject toJson(Annotation model) {
        JSONObject jObj = null;
        try {
            jObj = new JSONObject();
            jObj.putOpt("notes", model.getNotes());
            jObj.putOpt("frame", AppUtils2.boundsToString(model.getFrame()));
            // putOpt skips null values, so a null path, for which Stroke.listToJson returns null,
            // leaves the "path" key out entirely.
            jObj.putOpt("path", Stroke.listToJson(model.getPath()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    public static JSONArray listToJson(List<Annotation> list) {
        JSONArray jArray = new JSONArray();
        if (list == null) {
            return jArray;
        }
        for (Annotation m : list) {
            jArray.put(toJson(m));
        }
        return jArray;
    }

    public List<Stroke> getPath() {
        return path;
    }

    public Bounds getFrame() {
        return frame;
    }

    public String getNotes() {
        return notes;
    }

    public void setPath(List<Stroke> path) {
        this.path = path;
    }

    public void setFrame(Bounds frame) {
        this.frame = frame;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
