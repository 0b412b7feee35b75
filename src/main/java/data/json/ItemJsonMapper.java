package data.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.FormRecord;

/**
 * Map json to FormRecord
 */
public class ItemJsonMapper implements JsonMapper<FormRecord> {
    /**
     * Transform JsonArray to list of FormRecord
     *
     * @param jsonArray array to map
     * @return List of FormRecord models mapped from the jsonObject values
     */
    public List<FormRecord> parseList(JSONArray jsonArray) {
        List<FormRecord> list = new ArrayList<>();

        if (jsonArray == null) {
            return list;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            FormRecord form2Mod = parseObject(jsonArray.optJSONObject(i));
            if (form2Mod != null) {
                list.add(form2Mod);
            }
        }

        return list;

    }

    /**
     * Maps a jsonObject to a FormRecord model
     *
     * @param json json object received from the server
     * @return new FormRecord model
     */
    public FormRecord parseObject(JSONObject json) {
        // A null object gives null, and parseList skips it.
        if (json == null) {
            return null;
        }
        FormRecord form = new FormRecord();
        JSONObject jsonLoc = null;
        try {
            form.setUniqueId(json.optString("id"));
            form.setPicture(json.optString("thumbnail"));
            form.setFormOrigin(json.optString("fos"));
            // This format takes the form type from "title" and the status from "subtitle".
            form.setFormType(json.optString("title"));
            form.setFormStatus(json.optString("subtitle"));
            form.setFormId(json.optLong("form_id"));
            form.setSaveState("SAVED");
            // Location arrives as JSON text and is parsed separately. If it is missing or
            // unparsable, the exception skips the coordinates only. The form is still returned,
            // with coordinates unset.
            jsonLoc = new JSONObject(json.optString("location"));
            form.setLatitude(jsonLoc.optDouble("latitude"));
            form.setLongitude(jsonLoc.optDouble("longitude"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return form;
    }

}
