/*
 * Builds FormRecord models from server form JSON, one per object in an array. parseList hands each
 * element to parseObject and drops the null results, so null or non-object entries vanish from the
 * list. parseObject copies scalar keys into setters, keeps the field array as raw JSON text and
 * passes any children array to the record.
 */
package data.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.FormRecord;
import app.util.AppUtils2;

/**
 * Form JSON Mapper
 */
public class FormJsonMapper implements JsonMapper<FormRecord> {

    @Override
    public List<FormRecord> parseList(JSONArray array) {
        List<FormRecord> list = new ArrayList<>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            FormRecord model = parseObject(array.optJSONObject(i));
            if (model != null) {
                list.add(model);
            }
        }
        return list;
    }

    @Override
    public FormRecord parseObject(JSONObject jsonObj) {
        if (jsonObj == null) {
            return null;
        }
        FormRecord form = new FormRecord();

        form.setUniqueId(jsonObj.optString("foid"));

        // use the picture only when the server didn't send a thumbnail
        form.setPicture(jsonObj.optString( AppUtils2.isBlank(jsonObj.optString("thumbnail")) ? "picture" :
                "thumbnail"));

        form.setFormType(jsonObj.optString("fot"));
        form.setFormStatus(jsonObj.optString("fost"));
        form.setFormOrigin(jsonObj.optString("fos"));
        // optDouble gives NaN for a missing coordinate, and optLong below gives 0 for a missing
        // form id.
        form.setLatitude(jsonObj.optDouble("folat"));
        form.setLongitude(jsonObj.optDouble("folnt"));
        form.setFormId(jsonObj.optLong("fid"));
        // Records built from server data are always marked SAVED.
        form.setSaveState("SAVED");
        JSONArray formFieldArray = jsonObj.optJSONArray("ff");
        if (formFieldArray != null) {
            // Set only when "ff" holds a JSON array; otherwise the fields stay unset.
            form.setFieldsJson(formFieldArray.toString());
        }

        if (jsonObj.has("children")) {
            form.loadChildren(jsonObj.optJSONArray("children"));
        }

        return form;
    }

}
