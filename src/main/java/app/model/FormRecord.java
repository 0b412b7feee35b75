/*
 * Represents one filled-in form as field JSON, location, status and an optional tree of child
 * records. Two constructors build it from JSON, and saveTree, saveSelf and delete persist it
 * through DataStore, recursing into children. parseFields writes each field value into the shared
 * form-object cache under this record's uid, and copies mapped fields into the searchable store.
 * copyValuesFrom fills this record's cache entries from another record's uid. Each DataStore use
 * follows the same order: useHelper, then the operation, then reset.
 */
package app.model;

import android.content.Context;

import app.common.UserInfo;
import app.db2.DataStore;
import app.form.Widget;
import app.forms.CacheProvider;
import app.jobs.ElementState;
import data.searchable.SearchableStoreImpl;
import app.util.AnswerMerger;
import app.util.AppUtils;
import app.util.AppUtils2;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormRecord implements Serializable {

    private long savedId;
    private long formId;
    private ArrayList<Widget> widgets;
    private String fieldsJson;
    private ArrayList<FormRecord> children;
    private String formCode;
    private String formOrigin;
    private double latitude;
    private double longitude;
    private String parentId;
    private String picture;
    private String saveState;
    private String formType;
    private String formStatus;
    /**
     * A new record gets a dashless random UUID, which both JSON constructors overwrite from
     * "foid".
     */
    private String uniqueId = AppUtils2.generateUuid().replace("-", "");
    private long timestamp;
    private String customFields;

    public FormRecord() {
    }

    /**
     * Strict parse: "foid", "fot", "fost" and "ff" are required. A missing key throws
     * JSONException, which is caught at the end, so fields set before the failure stay and later
     * ones stay unset. formCode and formOrigin always become "" here.
     */
    public FormRecord(JSONObject obj) {
        try {
            setUniqueId(obj.getString("foid"));
            setFormType(obj.getString("fot"));
            setFormStatus(obj.getString("fost"));
            setFieldsJson(obj.getJSONArray("ff").toString());

            try {
                // Absent "folnt" parses "0". A non-numeric value such as "abc" falls back to 0.0
                // instead of aborting the constructor.
                setLongitude(Double.parseDouble(obj.optString("folnt", "0")));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setLongitude(0.0f);
            }

            try {
                setLatitude(Double.parseDouble(obj.optString("folat", "0")));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                setLatitude(0.0f);
            }
            // Read as int, then widened to the long field.
            if (obj.has("fid")) {
                setFormId(obj.getInt("fid"));
            }
            setFormCode("");
            setFormOrigin("");
            if (obj.has("children")) {
                loadChildren(obj.optJSONArray("children"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lenient parse: absent string keys become "" and formId comes from the caller. An absent
     * "foid" replaces the generated UUID with "". A non-empty coordinate that is not numeric
     * throws NumberFormatException out of this constructor, because nothing here catches it.
     */
    public FormRecord(JSONObject obj, Long fid) {
        setUniqueId(obj.optString("foid"));
        setFormType(obj.optString("fot", ""));
        setFormStatus(obj.optString("fost", ""));
        setPicture(obj.optString("picture", ""));
        setFormOrigin(obj.optString("fos", ""));
        if (obj.optString("folnt", "").length() > 0) {
            setLongitude(Double.parseDouble(obj.optString("folnt")));
        }
        if (obj.optString("folat", "").length() > 0) {
            setLatitude(Double.parseDouble(obj.optString("folat")));
        }
        setFormId(fid);
        // A missing or non-array "ff" is stored as "[]", so fieldsJson is never null on this path.
        JSONArray widgets = obj.optJSONArray("ff");
        if (widgets == null) {
            widgets = new JSONArray();
        }
        setFieldsJson(widgets.toString());
        // A "cf" that is present but not an array is treated the same as an absent one: it is
        // stored as "".
        if (obj.has("cf")) {
            JSONArray customFields = obj.optJSONArray("cf");
            if (customFields != null) {
                setCustomFields(customFields.toString());
            } else {
                setCustomFields("");
            }
        } else {
            setCustomFields("");
        }

        if (obj.has("children")) {
            loadChildren(obj.optJSONArray("children"));
        }
    }

    /**
     * Checks whether a row with this uid already exists. saveTree uses the answer to choose
     * between updating and inserting.
     */
    public static boolean isDraftSaved(String formUniqueId) {
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        boolean isFormSaved = dataStore.hasEntry(formUniqueId);
        dataStore.reset();
        return isFormSaved;
    }

    /**
     * Replaces any existing children with a new list. Each child is parsed leniently using its own
     * "fid", gets this record's uid as parent and is marked SAVED. An element that is not an
     * object or has no "fid" is logged and skipped, so the list can be shorter than the array.
     */
    public void loadChildren(JSONArray childrenArray) {
        children = new ArrayList<>();
        for (int i = 0; i < childrenArray.length(); i++) {
            try {
                JSONObject obj = childrenArray.getJSONObject(i);
                FormRecord childrenRecord = new FormRecord(obj, obj.getLong("fid"));
                childrenRecord.setParentId(getUniqueId());
                childrenRecord.setSaveState("SAVED");
                children.add(childrenRecord);
            } catch (JSONException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the list in place rather than replacing it, so callers holding getChildren() see the
     * reload. It then refills the list with the stored records whose key is this uid.
     */
    public void reloadChildren() {
        if (children != null) {
            children.clear();
        } else {
            children = new ArrayList<>();
        }
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        List<FormRecord> childrenList = dataStore.findItemsByKey(getUniqueId());
        children.addAll(childrenList);
        dataStore.reset();

    }

    /**
     * Affects direct children only, not grandchildren.
     */
    public void markChildrenDraft() {
        if (children != null) {
            for (FormRecord formRecord : children) {
                formRecord.setSaveState("DRAFT");
            }
        }
    }

    /**
     * A null saveState defaults to SAVED. If this uid is already stored, this record is updated
     * and each child is updated or, if new, inserted recursively. Otherwise getItemId inserts this
     * record and sets savedId, and every child goes through saveTree. On the update path savedId
     * is not refreshed, so the call returns whatever value the field already held, which is 0 on a
     * fresh instance. Example: stored parent with one new child gives a parent update and a child
     * insert.
     */
    public long saveTree(Context context) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        if (getSaveState() == null) {
            setSaveState("SAVED");
        }
        if (isDraftSaved(getUniqueId())) {
            saveSelf(context);
            if (children != null) {
                for (FormRecord c : children) {
                    if (isDraftSaved(c.getUniqueId())) {
                        c.saveSelf(context);
                    } else {
                        c.saveTree(context);
                    }
                }
            }
        } else {
            savedId = dataStore.getItemId(this);
            if (children != null) {
                for (FormRecord c : children) {
                    c.saveTree(context);
                }
            }
        }
        dataStore.reset();
        return savedId;
    }

    /**
     * Reads the form definition for fid and walks its widgets, copying cached values from record
     * uid into this record under each widget's identifier. Subform widgets copy each markup child
     * that has copy_field. Child-record and characteristic widgets deep-copy every referenced
     * record and store the array of new ids. Any other widget that has copy_field copies its value
     * as it is.
     */
    public void copyValuesFrom(long fid, String uid) {
        ElementState cache = CacheProvider.getFormObjectCache();
        DataStore store = new DataStore(Axonator.getContext());
        store.useHelper();
        FormField formData = store.findTaskByValue(fid);
        store.reset();
        try {
            JSONArray array = new JSONArray(formData.getFieldFormat());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                if ("subform-widget".equals(obj.optString("type", ""))) {
                    JSONArray markup = obj.optJSONArray("markup");
                    for (int j = 0; j < markup.length(); j++) {
                        JSONObject child = markup.optJSONObject(j);
                        if (!child.optString("copy_field", "").equals("")) {
                            String value = cache.getValue(uid, child.optString("copy_field", ""));
                            if (!child.optString("identifier", "").equals("")) {
                                cache.setValue(getUniqueId(), child.optString("identifier", ""), value);
                            }
                        }
                    }
                } else if (!obj.optString("copy_field", "").equals("")) {
                    String type = obj.optString("type", "");
                    if ("childrecords-widget".equals(type) || AppUtils.isCharacteristicWidgetType(type)) {
                        String value = cache.getValue(uid, obj.optString("copy_field", ""));
                        // The source value must be a JSON array string. If it is not, the
                        // JSONException ends the whole loop through the catch at the bottom.
                        JSONArray ids = new JSONArray(value);
                        JSONArray childIds = new JSONArray();
                        long cfid = obj.optLong("child_form");
                        for (int j = 0; j < ids.length(); j++) {
                            // Non-string entries in the id array are skipped.
                            if (ids.get(j) instanceof String) {
                                String id = (String) ids.get(j);
                                if (id != null) {
                                    FormRecord oldRecord = store.findItemByName(id);
                                    FormRecord formRecord = new FormRecord();
                                    formRecord.setFormId(cfid);
                                    formRecord.setFormType(oldRecord.getFormType());
                                    formRecord.setFormStatus(oldRecord.getFormStatus());
                                    formRecord.setSaveState("DRAFT");
                                    formRecord.setParentId(getUniqueId());
                                    // Recursing with the old record's uid copies nested child
                                    // values down the whole tree before the copy is saved.
                                    formRecord.copyValuesFrom(formRecord.getFormId(), oldRecord.uniqueId);
                                    // The child form's field format is merged with the old
                                    // record's answers, so the copy follows the current definition
                                    // of the child form.
                                    formRecord.setFieldsJson(AnswerMerger.copyFieldValues(store.findTaskByValue(cfid).getFieldFormat(), oldRecord.getFieldsJson()).toString());
                                    formRecord.saveTree(Axonator.getContext());
                                    childIds.put(formRecord.getUniqueId());
                                }
                            }
                        }
                        // Unlike the other branches, this one writes even when identifier is "".
                        cache.setValue(getUniqueId(), obj.optString("identifier", ""), childIds.toString());
                    } else {
                        String value = cache.getValue(uid, obj.optString("copy_field", ""));
                        if (!obj.optString("identifier", "").equals("")) {
                            cache.setValue(getUniqueId(), obj.optString("identifier", ""), value);
                        }
                    }
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Updates the existing row and does not insert one. This is the path saveTree takes for uids
     * that are already stored.
     */
    public void saveSelf(Context context) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        dataStore.updateItem(this);
        dataStore.reset();
    }

    /**
     * If fieldsJson is blank or malformed, the method returns before the children loop, so the
     * children are not parsed either.
     */
    public void parseFields() {
        try {
            if (AppUtils2.isBlank(getFieldsJson())) {
                return;
            }

            JSONArray widgets = new JSONArray(getFieldsJson());
            storeFieldValues(widgets);
            if (children != null) {
                for (FormRecord formRecord : children) {
                    formRecord.parseFields();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Values are keyed by this record's uid and the widget identifier. Fields in the mapped-field
     * list for this form are also written to the form's searchable table.
     */
    private void storeFieldValues(JSONArray widgets) {

        // Every field, including fields in nested subforms, is written under this same uid.
        ElementState state = CacheProvider.getFormObjectCache();
        String uid = getUniqueId();

        // The mapped identifiers are looked up once per call and put in a set, so each widget
        // check is a hash lookup.
        List<String> fieldIds = Arrays.asList(SearchableStoreImpl.getInstance().getObjectUids(getFormId()));
        Set<String> idSet = new HashSet<>(fieldIds);

        for (int i = 0; i < widgets.length(); i++) {

            JSONObject obj = widgets.optJSONObject(i);
            String identifier = obj.optString("identifier");
            String type = (obj.optString("type"));
            // optString returns "" for an absent value, so the blank branch below yields "[]".
            String value = obj.optString("value");

            if (type.equals("childrecords-widget") || AppUtils.isCharacteristicWidgetType(type)) {
                // Reduce child record references to a de-duplicated array of ids
                try {
                    if (!AppUtils2.isBlank(value)) {
                        // Round-tripping through JSONArray checks that the value is an array. If
                        // it is not, the catch keeps the original raw string.
                        value = new JSONArray(value).toString();
                    } else {
                        value = new JSONArray().toString();
                    }

                    JSONObject childValue = new JSONObject();
                    JSONArray child_form_array = new JSONArray(value);
                    // Object entries contribute their "id", and objects without one are dropped.
                    // Other entries contribute their string form. Example:
                    // [{"id":"a1"},"b2",{"id":"a1"}] reduces to the keys a1 and b2.
                    for (int j = 0; j < child_form_array.length(); j++) {
                        if (child_form_array.get(j) instanceof JSONObject) {
                            JSONObject obj1 = child_form_array.optJSONObject(j);
                            if (obj1 != null) {
                                String id = obj1.optString("id", "");
                                if (!id.equals("")) {
                                    childValue.put(id, "");
                                }
                            }
                        } else {
                            childValue.put(child_form_array.optString(j), "");
                        }
                    }
                    // The output order follows the JSONObject's key iteration, not necessarily the
                    // input order.
                    Iterator<String> keys = childValue.keys();
                    JSONArray array1 = new JSONArray();
                    while (keys.hasNext()) {
                        array1.put(keys.next());
                    }
                    value = array1.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The cache is written for every widget. The searchable store is written only for
            // identifiers in the mapped set.
            state.setValue(uid, identifier, value);
            if (idSet.contains(identifier)) {
                SearchableStoreImpl.getInstance().save(true, getFormId(), getUniqueId(), identifier, value);
            }

            // A subform's value is itself a widget array, so the method recurses into it. If
            // parsing fails, the nested fields are skipped and the rest of the loop continues.
            if ("subform-widget".equals(type)) {
                JSONArray subForm = null;
                try {
                    subForm = new JSONArray(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (subForm != null) {
                    storeFieldValues(subForm);
                }
            }
        }

    }

    /**
     * Empties this instance's private string map. The map is exposed through getValueCache.
     */
    public void clearValueCache() {
        if (valueCache != null) {
            valueCache.clear();
        }
    }

    HashMap<String, String> valueCache = new HashMap<>();

    /**
     * This row is deleted before the children. Only children currently loaded in memory are
     * deleted, and a null list deletes none.
     */
    public void delete(Context context) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        dataStore.deleteItem(getUniqueId());
        dataStore.reset();

        if (getChildren() != null) {
            for (FormRecord child : getChildren()) {
                child.delete(context);
            }
        }
    }

    public void setFormId(long formId) {
        this.formId = formId;
    }

    public void setCustomFields(String customFields) {
        this.customFields = customFields;
    }

    public void setFieldsJson(String fieldsJson) {
        this.fieldsJson = fieldsJson;
    }

    public void setSavedId(long savedId) {
        this.savedId = savedId;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public void setFormOrigin(String formOrigin) {
        this.formOrigin = formOrigin;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setSaveState(String saveState) {
        this.saveState = saveState;
    }

    public void setFormStatus(String passFailStatus) {
        this.formStatus = passFailStatus;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setWidgets(ArrayList<Widget> widgets) {
        this.widgets = widgets;
    }


    public long getFormId() {
        return formId;
    }

    public ArrayList<Widget> getWidgetArrayList() {
        return widgets;
    }

    public ArrayList<FormRecord> getChildren() {
        return children;
    }

    public String getFieldsJson() {
        return fieldsJson;
    }

    public long getSavedId() {
        return savedId;
    }

    public String getFormCode() {
        return formCode;
    }

    public String getFormOrigin() {
        return formOrigin;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getParentId() {
        return parentId;
    }

    public String getPicture() {
        return picture;
    }

    public String getSaveState() {
        return saveState;
    }

    public String getFormStatus() {
        return formStatus;
    }

    public HashMap<String, String> getValueCache() {
        return valueCache;
    }

    public String getFormType() {
        return formType;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Minimal UserInfo implementation that returns the id and label given at construction.
     */
    public static class IdLabel implements UserInfo {

        private String label;
        private long id;

        public IdLabel(long id, String label) {
            this.label = label;
            this.id = id;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public String getLabel() {
            return label;
        }
    }


}
