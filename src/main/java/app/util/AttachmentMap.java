package app.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.FormRecord;
import app.model.TaskItem;
import app.model.WorkOrder;

/**
 * Collects the attachments named in form records' field values as a map from the local file name
 * (resolved under the storage directory) to the server path the file is downloaded from
 * (relative to the API URL).
 *
 * A field names its files in "values" or "value" as a JSON array of objects with "file" and/or
 * "path", e.g. [{"file":"a.jpg","path":"/images/media/app_data/a.jpg"}]. Subform values (arrays
 * of fields) are searched as well.
 */
public class AttachmentMap {

    private final WorkOrder workOrder;

    public AttachmentMap(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    /**
     * The attachments of the work order's form record and its children, its child records and
     * the form records of its primary and other tasks; later duplicates of a file name are
     * dropped.
     */
    public Map<String, String> toMap() {
        Map<String, String> files = new LinkedHashMap<>();
        if (workOrder == null) return files;

        List<FormRecord> records = new ArrayList<>();
        records.add(workOrder.getFormRecord());
        TaskItem primary = workOrder.getPrimaryTask();
        if (primary != null) {
            records.add(primary.getFormRecord());
        }
        if (workOrder.getTasks() != null) {
            for (TaskItem task : workOrder.getTasks()) {
                if (task != null) {
                    records.add(task.getFormRecord());
                }
            }
        }
        if (workOrder.getChildRecords() != null) {
            records.addAll(workOrder.getChildRecords());
        }

        Set<FormRecord> seen = new HashSet<>();
        for (FormRecord record : records) {
            collect(record, files, seen);
        }
        return files;
    }

    private static void collect(FormRecord record, Map<String, String> files, Set<FormRecord> seen) {
        if (record == null || !seen.add(record)) return;
        putAll(files, parse(record.getFieldsJson()));
        if (record.getChildren() != null) {
            for (FormRecord child : record.getChildren()) {
                collect(child, files, seen);
            }
        }
    }

    private static void putAll(Map<String, String> target, Map<String, String> source) {
        for (Map.Entry<String, String> entry : source.entrySet()) {
            if (!target.containsKey(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * The attachments named in a fields JSON array. Blank or malformed JSON gives an empty map.
     */
    public static Map<String, String> parse(String fieldsJson) {
        Map<String, String> files = new LinkedHashMap<>();
        if (AppUtils2.isBlank(fieldsJson)) return files;
        try {
            collectFields(new JSONArray(fieldsJson), files);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return files;
    }

    private static void collectFields(JSONArray fields, Map<String, String> files) {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) continue;
            collectFiles(field.opt("values"), files);
            collectFiles(field.opt("value"), files);
        }
    }

    /**
     * Reads one "value"/"values" entry: an array (or its text) of file objects, or of subform
     * fields, which are searched in turn.
     */
    private static void collectFiles(Object raw, Map<String, String> files) {
        JSONArray array = null;
        if (raw instanceof JSONArray) {
            array = (JSONArray) raw;
        } else if (raw instanceof String) {
            String text = ((String) raw).trim();
            if (text.startsWith("[")) {
                try {
                    array = new JSONArray(text);
                } catch (JSONException e) {
                    return;
                }
            }
        }
        if (array == null) return;

        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            if (entry == null) continue;
            if (entry.has("identifier")) {
                // a subform field
                JSONArray nested = new JSONArray();
                nested.put(entry);
                collectFields(nested, files);
                continue;
            }
            String file = entry.optString("file", "").trim();
            String path = entry.optString("path", "").trim();
            if (file.length() <= 1 && path.length() <= 1) continue;
            if (file.length() <= 1) {
                file = new File(path).getName();
            }
            if (path.length() <= 1) {
                path = file;
            }
            if (!files.containsKey(file)) {
                files.put(file, path);
            }
        }
    }
}
