package appserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the server's records (part of {@link AppServer}): the records and files that the
 * app syncs (v3/syncdata), kept in memory, and the lookups that answer from them. A record's title,
 * subtitle, place and picture are the values of the fields that its form names in lvt, lvst, lvd
 * and lvp (the picture as /media/ and the name of the uploaded file, where it is served); a field
 * whose definition says "unique":"1" takes no value another record of the form holds. Field
 * definitions are read from the forms' "ff" in the app files.
 */
class Records {

    private final AppServer server;
    /** Stored records by id: foid, fid, ff, fot, fost, folat, folnt, picture, parent, by. */
    private final Map<String, JSONObject> records = new LinkedHashMap<>();
    /** Files the app uploaded, by name. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** What putAxoLogs and draftedInOnboarding received. */
    final List<String> logs = new ArrayList<>();
    final List<JSONObject> onboardingDrafts = new ArrayList<>();

    Records(AppServer server) {
        this.server = server;
    }

    /** The form (an "af" entry of an app file) with this fid, or null. */
    JSONObject form(long fid) throws Exception {
        for (JSONObject app : server.apps.all()) {
            JSONArray forms = app.getJSONArray("af");
            for (int i = 0; i < forms.length(); i++) {
                if (forms.getJSONObject(i).optLong("fid") == fid) {
                    return forms.getJSONObject(i).put("faid", app.getLong("a"));
                }
            }
        }
        return null;
    }

    /** A form's field definitions: its "ff", JSON text or an array. */
    static JSONArray fields(JSONObject form) throws Exception {
        Object ff = form == null ? null : form.opt("ff");
        String text = ff == null || ff.toString().isEmpty() ? "[]" : ff.toString();
        return ff instanceof JSONArray ? (JSONArray) ff : new JSONArray(text);
    }

    /** The field with this identifier, looked for also in sub-form markup. */
    private static JSONObject field(JSONArray fields, String identifier) throws Exception {
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            if (field == null) {
                continue;
            }
            if (identifier.equals(field.optString("identifier"))) {
                return field;
            }
            String markup = field.optString("markup").trim();
            if (markup.startsWith("[")) {
                JSONObject inner = field(new JSONArray(markup), identifier);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    private static String value(JSONArray ff, String identifier) throws Exception {
        JSONObject field = identifier.isEmpty() ? null : field(ff, identifier);
        return field == null ? "" : field.optString("value");
    }

    /** A value's parts: the ids of picked records or choices, or the text itself. */
    private static Set<String> tokens(String value) {
        Set<String> tokens = new HashSet<>();
        String text = value == null ? "" : value.trim();
        JSONArray items;
        try {
            items = text.startsWith("[") ? new JSONArray(text) : null;
        } catch (JSONException e) {
            items = null;
        }
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String token = item == null ? items.optString(i)
                    : item.optString("foid", item.optString("id", item.toString()));
            tokens.add(token.trim().toLowerCase());
        }
        tokens.add(items == null ? text.toLowerCase() : "");
        tokens.remove("");
        return tokens;
    }

    /** The other record of the form (not foid) whose field holds a part of value, or null. */
    private JSONObject holder(long fid, String identifier, String value, String foid) throws Exception {
        Set<String> wanted = tokens(value);
        for (JSONObject record : records.values()) {
            if (record.getLong("fid") == fid && !record.getString("foid").equals(foid)) {
                Set<String> held = tokens(value(record.getJSONArray("ff"), identifier));
                held.retainAll(wanted);
                if (!held.isEmpty()) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Stores a record (foid, fid, ff, and parent, fot, fost, folat, folnt where the app sent them)
     * unless a value of a unique field is taken: then answers the reason and keeps nothing.
     */
    String save(JSONObject record, String email) throws Exception {
        JSONObject form = form(record.getLong("fid"));
        JSONArray ff = record.getJSONArray("ff");
        JSONArray defined = fields(form);
        for (int i = 0; i < defined.length(); i++) {
            JSONObject def = defined.getJSONObject(i);
            String value = value(ff, def.optString("identifier"));
            boolean isUnique = "1".equals(def.optString("unique")) && !tokens(value).isEmpty();
            JSONObject other = isUnique ? holder(record.getLong("fid"), def.getString("identifier"), value,
                    record.getString("foid")) : null;
            if (other != null) {
                return def.optString("prompt", def.getString("identifier")) + " \"" + value + "\" is already used by "
                        + other.getString("fot");
            }
        }
        String title = value(ff, key(form, "lvt"));
        record.put("fot", !title.isEmpty() ? title : record.optString("fot", key(form, "fn")));
        String subtitle = value(ff, key(form, "lvst"));
        record.put("fost", !subtitle.isEmpty() ? subtitle : record.optString("fost"));
        String place = value(ff, key(form, "lvd")).trim();
        if (place.startsWith("[") || place.startsWith("{")) {
            JSONArray list = place.startsWith("[") ? new JSONArray(place) : null;
            JSONObject point = list == null ? new JSONObject(place)
                    : list.length() == 0 ? null : list.getJSONObject(0).getJSONArray("value").getJSONObject(0);
            if (point != null) {
                record.put("folat", point.optDouble("lat", 0)).put("folnt", point.optDouble("long", 0));
            }
        }
        String picture = value(ff, key(form, "lvp")).trim();
        JSONObject image = picture.startsWith("[") ? new JSONArray(picture).optJSONObject(0) : null;
        String name = image == null ? "" : image.optString("name", image.optString("image", image.optString("file")));
        record.put("picture", name.isEmpty() ? "" : "/media/" + name);
        records.put(record.getString("foid"), record.put("by", email));
        return null;
    }

    private static String key(JSONObject form, String name) {
        return form == null ? "" : form.optString(name);
    }

    JSONObject get(String foid) {
        return foid == null ? null : records.get(foid);
    }

    /** A record in the shape the app's FormRecord reads. */
    static JSONObject formObject(JSONObject record) throws Exception {
        return new JSONObject().put("foid", record.getString("foid")).put("fid", record.getLong("fid"))
                .put("fot", record.optString("fot")).put("fost", record.optString("fost"))
                .put("folat", record.optDouble("folat", 0)).put("folnt", record.optDouble("folnt", 0))
                .put("picture", record.optString("picture")).put("ff", record.getJSONArray("ff"));
    }

    List<JSONObject> children(String foid) {
        List<JSONObject> children = new ArrayList<>();
        for (JSONObject record : records.values()) {
            if (foid.equals(record.optString("parent"))) {
                children.add(record);
            }
        }
        return children;
    }

    /** Top-level records of the form whose title, subtitle or a field value holds the keyword. */
    private List<JSONObject> find(long fid, String keyword) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        String word = keyword == null ? "" : keyword.trim().toLowerCase();
        for (JSONObject record : records.values()) {
            StringBuilder text = new StringBuilder(record.optString("fot")).append('\n')
                    .append(record.optString("fost"));
            for (int i = 0; i < record.getJSONArray("ff").length(); i++) {
                text.append('\n').append(record.getJSONArray("ff").getJSONObject(i).optString("value"));
            }
            if (record.getLong("fid") == fid && !record.has("parent") && text.toString().toLowerCase().contains(word)) {
                found.add(0, record);
            }
        }
        return found;
    }

    /**
     * v3/syncdata: md holds the records (ao: afoid, fid, ff, parent_form_object_id), the done and
     * rejected task steps (to, rto) and the ids of the tasks the device holds open (dt); ma the
     * apps it holds; each file comes as a part named by its file name. A new top-level record
     * starts its form's workflow. Answers each record's and task's id, status and name (the
     * reason where refused) and the work orders newly assigned to the user.
     */
    MockResponse syncData(AppServer.Call call) throws Exception {
        JSONObject md = new JSONObject(call.param("md"));
        files.putAll(call.files);
        JSONArray sent = md.optJSONArray("ao") == null ? new JSONArray() : md.getJSONArray("ao");
        JSONArray formObjects = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject item = sent.getJSONObject(i);
            String foid = item.getString("afoid");
            boolean isNew = !records.containsKey(foid);
            JSONObject record = new JSONObject().put("foid", foid).put("fid", item.getLong("fid"))
                    .put("ff", item.getJSONArray("ff"));
            if (item.has("parent_form_object_id")) {
                record.put("parent", item.getString("parent_form_object_id"));
            }
            String refused = save(record, call.email);
            formObjects.put(new JSONObject().put("id", foid).put("status", refused == null ? "success" : "failed")
                    .put("name", refused == null ? record.getString("fot") : refused));
            if (refused == null && isNew && !record.has("parent")) {
                server.tasks.start(record, call.email);
            }
        }
        JSONArray tasks = server.tasks.apply(md.optJSONArray("to"), md.optJSONArray("rto"), call.email);
        JSONObject dataResp = AppServer.success().put("form_objects", formObjects).put("tasks", tasks)
                .put("tfo", server.tasks.assigned(call.email, new JSONArray(call.param("ma")), md.optJSONArray("dt")));
        return AppServer.json(AppServer.success().put("data_resp", dataResp));
    }

    private static List<JSONObject> page(List<JSONObject> found, int offset, int limit) {
        return found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
    }

    private static JSONObject location(JSONObject record) throws Exception {
        return new JSONObject().put("latitude", record.optDouble("folat", 0))
                .put("longitude", record.optDouble("folnt", 0));
    }

    /** search with srct A: a page (offset, limit) of the records of form afid that hold kw. */
    MockResponse search(JSONObject query) throws Exception {
        List<JSONObject> found = find(query.getLong("afid"), query.optString("kw"));
        JSONArray page = new JSONArray();
        for (JSONObject record : page(found, query.optInt("offset"), query.optInt("limit", 10))) {
            page.put(new JSONObject().put("id", record.getString("foid")).put("title", record.getString("fot"))
                    .put("subtitle", record.getString("fost")).put("thumbnail", record.getString("picture"))
                    .put("form_id", record.getLong("fid")).put("location", location(record).toString()));
        }
        JSONObject wfis = new JSONObject().put("form_objects", page);
        return AppServer.json(new JSONObject().put("wfis_resp", AppServer.success().put("wfis", wfis)));
    }

    /** getFormObjects: page currentPage (from 1) of pagesize records of form fid that hold key. */
    MockResponse formObjects(AppServer.Call call) throws Exception {
        List<JSONObject> found = find(Long.parseLong(call.param("fid")), call.param("key"));
        int size = Integer.parseInt(call.param("pagesize"));
        JSONArray page = new JSONArray();
        int from = Math.max(0, Integer.parseInt(call.param("currentPage")) - 1) * size;
        for (JSONObject record : page(found, from, size)) {
            page.put(new JSONObject().put("foid", record.getString("foid")).put("fid", record.getLong("fid"))
                    .put("fot", record.getString("fot")).put("fost", record.getString("fost"))
                    .put("pic", record.getString("picture")).put("loc", location(record)));
        }
        return AppServer.json(AppServer.success().put("fo_resp", AppServer.success().put("fo", page)));
    }

    /** getSelectedAssetObject: the stored record afoid with its child records. */
    MockResponse selectedAssetObject(AppServer.Call call) throws Exception {
        JSONObject record = records.get(call.param("afoid"));
        if (record == null) {
            return AppServer.json(new JSONObject().put("ao_resp", AppServer.failed("Record not found")
                    .put("error_code", "DC_ERR_111")));
        }
        JSONArray children = new JSONArray();
        for (JSONObject child : children(record.getString("foid"))) {
            children.put(formObject(child));
        }
        JSONObject afo = formObject(record).put("children", children);
        return AppServer.json(new JSONObject().put("ao_resp", AppServer.success().put("afo", afo)));
    }

    /** isValueUnique: whether no stored record of form form_id holds value in field field_id ("iu"). */
    MockResponse isValueUnique(AppServer.Call call) throws Exception {
        long fid = Long.parseLong(call.param("form_id"));
        JSONObject def = field(fields(form(fid)), call.param("field_id"));
        if (def == null) {
            return AppServer.json(AppServer.failed("No field " + call.param("field_id") + " in form " + fid));
        }
        JSONObject other = holder(fid, call.param("field_id"), call.param("value"), "");
        String used = other == null ? "" : def.optString("prompt", call.param("field_id")) + " is already used by "
                + other.getString("fot");
        return AppServer.json(AppServer.success().put("iu", other == null).put("title", "Value already used")
                .put("msg", used));
    }

    /**
     * getAxChoices: the choices in the definition of field field_id of form fid (a list as JSON,
     * items with foid/fot/fost/pic or val/img, or lines of text) that hold keyword, limit of them
     * after the first offset (the number of choices the app holds; its load-more row makes it so).
     */
    MockResponse axChoices(AppServer.Call call) throws Exception {
        long fid = Long.parseLong(call.param("fid"));
        JSONObject def = field(fields(form(fid)), call.param("field_id"));
        if (def == null) {
            return AppServer.json(AppServer.failed("No field " + call.param("field_id") + " in form " + fid));
        }
        String text = def.optString("choices").trim();
        JSONArray defined = text.startsWith("[") ? new JSONArray(text) : new JSONArray();
        for (String line : text.startsWith("[") ? new String[0] : text.split("\n")) {
            if (!line.trim().isEmpty()) {
                defined.put(line.trim());
            }
        }
        String word = call.param("keyword") == null ? "" : call.param("keyword").trim().toLowerCase();
        int skip = Math.max(0, Integer.parseInt(call.param("offset")));
        JSONArray choices = new JSONArray();
        for (int i = 0; i < defined.length() && choices.length() < Integer.parseInt(call.param("limit")); i++) {
            JSONObject item = defined.optJSONObject(i) != null ? defined.getJSONObject(i)
                    : new JSONObject().put("val", defined.getString(i));
            String id = item.optString("foid", item.optString("val"));
            JSONObject choice = new JSONObject().put("foid", id).put("fot", item.optString("fot", id))
                    .put("fost", item.optString("fost")).put("pic", item.optString("pic", item.optString("img")));
            String shown = choice.getString("fot") + " " + choice.getString("fost");
            if (shown.toLowerCase().contains(word) && skip-- <= 0) {
                choices.put(choice);
            }
        }
        return AppServer.json(AppServer.success().put("choices", choices));
    }
}
