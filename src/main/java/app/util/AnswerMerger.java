package app.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins a form's widget definitions (its field format: a JSON array of widget objects with
 * "identifier", "guid", "type", and for subforms "markup") with a record's answers (its fields
 * JSON: an array of objects with "identifier", "guid", "type", "value" and optionally "values"
 * and "datetime").
 */
public class AnswerMerger {

    /** The keys an answer carries over onto its widget definition. */
    private static final String[] ANSWER_KEYS = {"value", "values", "datetime"};

    /**
     * A copy of each widget definition with its answer's value keys put on it. Answers are
     * matched by identifier, else by guid; a definition without an answer keeps its own default
     * value. Blank or malformed JSON counts as an empty array.
     */
    public static JSONArray mergeAnswerValues(String format, String fieldsJson) {
        JSONArray definitions = parseArray(format);
        Map<String, JSONObject> byIdentifier = new HashMap<>();
        Map<String, JSONObject> byGuid = new HashMap<>();
        JSONArray answers = parseArray(fieldsJson);
        for (int i = 0; i < answers.length(); i++) {
            JSONObject answer = answers.optJSONObject(i);
            if (answer == null) continue;
            String identifier = answer.optString("identifier", "");
            String guid = answer.optString("guid", "");
            if (!identifier.isEmpty() && !byIdentifier.containsKey(identifier)) {
                byIdentifier.put(identifier, answer);
            }
            if (!guid.isEmpty() && !byGuid.containsKey(guid)) {
                byGuid.put(guid, answer);
            }
        }

        JSONArray merged = new JSONArray();
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = copy(definitions.optJSONObject(i));
            if (definition == null) continue;
            JSONObject answer = byIdentifier.get(definition.optString("identifier", ""));
            if (answer == null) {
                answer = byGuid.get(definition.optString("guid", ""));
            }
            if (answer != null) {
                for (String key : ANSWER_KEYS) {
                    if (answer.has(key)) {
                        putQuietly(definition, key, answer.opt(key));
                    }
                }
            }
            merged.put(definition);
        }
        return merged;
    }

    /**
     * The answers of a copied record: one answer per widget definition, carrying the value found
     * for it in valuesJson (matched as in mergeAnswerValues). Subform answers hold the copied
     * answers of their markup.
     */
    public static JSONArray copyFieldValues(String definitionJson, String valuesJson) {
        JSONArray merged = mergeAnswerValues(definitionJson, valuesJson);
        JSONArray copied = new JSONArray();
        for (int i = 0; i < merged.length(); i++) {
            JSONObject widget = merged.optJSONObject(i);
            JSONObject answer = toAnswer(widget);
            if ("subform-widget".equals(widget.optString("type", ""))) {
                String nested = copyFieldValues(widget.optString("markup", ""), widget.optString("value", "")).toString();
                putQuietly(answer, "value", nested);
            }
            copied.put(answer);
        }
        return copied;
    }

    /**
     * The answers of a new record built from one set of values: answersJson is a JSON object
     * mapping identifiers to values. A widget without a value there keeps its default value. In
     * every value the serial-number placeholder (AppUtils.getSrNoPlaceholder()) is replaced by
     * serialNumber, e.g. "Item @{srno}" becomes "Item 3".
     */
    public static JSONArray applyAnswerValues(String format, String answersJson, int serialNumber) {
        JSONArray definitions = parseArray(format);
        JSONObject values;
        try {
            values = AppUtils2.isBlank(answersJson) ? new JSONObject() : new JSONObject(answersJson);
        } catch (JSONException e) {
            e.printStackTrace();
            values = new JSONObject();
        }

        String placeholder = AppUtils.getSrNoPlaceholder();
        JSONArray answers = new JSONArray();
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject definition = definitions.optJSONObject(i);
            if (definition == null) continue;
            JSONObject answer = toAnswer(definition);
            String identifier = definition.optString("identifier", "");
            String value = values.has(identifier) ? values.optString(identifier, "") : definition.optString("value", "");
            putQuietly(answer, "value", value.replace(placeholder, String.valueOf(serialNumber)));
            answers.put(answer);
        }
        return answers;
    }

    private static JSONObject toAnswer(JSONObject widget) {
        JSONObject answer = new JSONObject();
        putQuietly(answer, "guid", widget.optString("guid", ""));
        putQuietly(answer, "identifier", widget.optString("identifier", ""));
        putQuietly(answer, "type", widget.optString("type", ""));
        putQuietly(answer, "value", widget.optString("value", ""));
        if (widget.has("values")) {
            putQuietly(answer, "values", widget.opt("values"));
        }
        if (widget.has("datetime")) {
            putQuietly(answer, "datetime", widget.opt("datetime"));
        }
        return answer;
    }

    private static JSONArray parseArray(String json) {
        if (AppUtils2.isBlank(json)) return new JSONArray();
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }

    private static JSONObject copy(JSONObject source) {
        if (source == null) return null;
        JSONObject target = new JSONObject();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            putQuietly(target, key, source.opt(key));
        }
        return target;
    }

    private static void putQuietly(JSONObject target, String key, Object value) {
        try {
            target.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
