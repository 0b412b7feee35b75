/*
 * Serves task queries from the server. The two searches build a JSON filter from the keyword,
 * type, centroid, paging window and the local DataStore's form and sync JSON, post it as one
 * "search" form field, and turn the reply into ReportData with parseTaskList. The calls keyed by
 * task id post a single "tid" field to an assign, release or details URL. Assign and details share
 * parseTask, which unwraps the "wfis_resp" envelope into a WorkOrder. Errors are reported through
 * ErrorFactory and WorkflowApiErrors.
 */
package taskrepo;

import android.util.Log;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.sync.DataSyncHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.api.ErrorFactory;
import app.api.errors.WorkflowApiErrors;
import app.db2.DataStore;
import app.form.Coordinates;
import app.logging.Logger;
import app.model.Record;
import app.model.ReportData;
import app.model.WorkOrder;
import paging.RetryPolicy;
import app.util.AppUtils;
import app.util.AppUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebTaskRepository
    implements
      TaskRepository {

    @Override
    public ReportData searchTasks(String keyword, String type, long listname, Coordinates centroid,
            RetryPolicy retry, String token) {
        ApiClient client = Axonator.getWebClient();

        JSONObject json = new JSONObject();
        try {
            // centroid and retry must be non-null. A NullPointerException here is not a
            // JSONException, so the catch below does not stop it.
            json.put("folnt", centroid.getLongitude());
            json.put("sc", type);
            json.put("pg", 0);
            json.put("folat", centroid.getLatitude());

            // The list id is sent as "afid" only when type is exactly "f"; for any other type the
            // key is omitted.
            if ("f".equals(type)) {
                json.put("afid", listname);
            }
            // A null keyword is sent as an empty string, so "kw" is always present.
            json.put("kw", keyword == null ? "" : keyword);
            json.put("offset", retry.offset);
            json.put("limit", retry.limit);

            DataStore db = new DataStore(Axonator.getContext());
            db.useHelper();
            // putOpt skips the key when the value is null, so a missing forms or sync payload
            // leaves its key out instead of sending null.
            json.putOpt("ma", db.getFormsJson());
            json.putOpt("dt", db.getSyncJson());
            db.reset();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<String, String>();
        // The whole filter travels as one string-valued form parameter named "search".
        params.put("search", json.toString());

        Logger.error("##SEARCH_API", "Page: " + retry.toString() + " \n" + "Task search result: " + json);

        JSONObject response = client.postJson(AppUtils.searchUrl, null, null, params, token);

        Logger.error("##SEARCH_API_RESPONSE", "Task search result from api: " + response);

        return parseTaskList(response);
    }

    /**
     * Builds and posts exactly the same request as searchTasks and parses the reply the same way.
     */
    @Override
    public ReportData searchTasksCached(String keyword, String type, long listname,
            Coordinates centroid, RetryPolicy retry, String token) {
        ApiClient client = Axonator.getWebClient();

        JSONObject json = new JSONObject();
        try {
            json.put("folnt", centroid.getLongitude());
            json.put("sc", type);
            json.put("pg", 0);
            json.put("folat", centroid.getLatitude());

            if ("f".equals(type)) {
                json.put("afid", listname);
            }
            json.put("kw", keyword == null ? "" : keyword);
            json.put("offset", retry.offset);
            json.put("limit", retry.limit);

            DataStore db = new DataStore(Axonator.getContext());
            db.useHelper();
            json.putOpt("ma", db.getFormsJson());
            json.putOpt("dt", db.getSyncJson());
            db.reset();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("search", json.toString());

        Logger.error("##SEARCH_API", "Page: " + retry.toString() + " \n" + "Task search result: " + json);

        JSONObject response = client.postJson(AppUtils.searchUrl, null, null, params, token);

        Logger.error("##SEARCH_API_RESPONSE", "Task search result from api: " + response);

        return parseTaskList(response);
    }

    @Override
    public WorkOrder getTaskSummary(String wfiId, String token) {
        ApiClient client = Axonator.getWebClient();

        Map<String, String> params = new HashMap<String, String>();
        params.put("tid", wfiId);

        // Posts the task id to the assign URL. parseTask then unwraps the reply, and a failed or
        // malformed reply is reported through the error helpers.
        JSONObject response = client.postJson(AppUtils.assignTaskToUserUrl, null, null, params, token);

        return parseTask(response);
    }

    @Override
    public JSONObject fetchTaskJson(String wfiId, String token) {
        ApiClient client = Axonator.getWebClient();

        Map<String, String> params = new HashMap<String, String>();
        params.put("tid", wfiId);

        // Posts to the release URL. Unlike the other calls, this returns the raw reply, and
        // accepts it only when its top-level status is "success".
        JSONObject response = client.postJson(AppUtils.releaseTaskUrl, null, null, params, token);

        if (response != null) {
            if ("success".equals(response.optString("status"))) {
                return response;
            } else {
                ErrorFactory.throwUnknownError();
            }
        } else {
            // A null reply is treated as a network error; any other status counts as an unknown
            // error.
            ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
        }

        // Reached only if the ErrorFactory call returns instead of throwing.
        return null;
    }

    @Override
    public WorkOrder getTaskDetails(String wfiId, String token) {
        ApiClient client = Axonator.getWebClient();

        Map<String, String> params = new HashMap<String, String>();
        params.put("tid", wfiId);

        JSONObject response = client.postJson(AppUtils.selectedWorkflowInstanceUsingTaskUrl, null, null, params, token);

        // String.valueOf logs "null" for a missing reply instead of failing; parseTask deals with
        // that case.
        Log.d("JSON_RESP", String.valueOf(response));

        return parseTask(response);
    }

    /**
     * Checks, in order: a null reply, a top-level status of "failed", a missing "wfis_resp", a
     * missing "wfis", then the envelope status. For example,
     * {"wfis_resp":{"status":"success","wfis":{...}}} becomes a WorkOrder built from the inner
     * wfis object. An envelope status of "failed" passes the envelope itself to WorkflowApiErrors.
     */
    private WorkOrder parseTask(JSONObject json) {

        if (json != null) {

            String failure = json.optString("status");
            // A top-level failure is passed whole to WorkflowApiErrors, before the envelope's own
            // status is looked at.
            if ("failed".equals(failure)) {
                WorkflowApiErrors.throwWorkflowFailure(json);
            }

            JSONObject model = json.optJSONObject("wfis_resp");

            if (model != null) {
                JSONObject wfis = model.optJSONObject("wfis");
                if (wfis == null) {
                    ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
                }

                String status = model.optString("status");
                if ("success".equals(status)) {
                    return new WorkOrder(wfis);
                } else if ("failed".equals(status)) {
                    WorkflowApiErrors.throwWorkflowFailure(model);
                } else {
                    ErrorFactory.throwUnknownError();
                }
            } else {
                // model was null
                ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
            }
        } else {
            ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
        }

        // Reached only if every error helper above returns instead of throwing.
        return null;
    }

    /**
     * Returns an empty record list, with no links set, when the reply is null or has no
     * "wfis_resp". Any envelope status other than "success", including a missing one, goes to
     * throwUnknownError. Inside a successful envelope, "wfis" is expected to be present.
     */
    private ReportData parseTaskList(JSONObject json) {
        ReportData report = new ReportData();
        List<Record> records = new ArrayList<Record>();
        List<ReportData.AppLink> links = new ArrayList<ReportData.AppLink>();
        if (json != null) {
            if (json.has("wfis_resp")) {
                JSONObject model = json.optJSONObject("wfis_resp");
                if (model.optString("status").equals("success")) {
                    JSONObject wfis = model.optJSONObject("wfis");
                    JSONArray toc = wfis.optJSONArray("toc");

                    // Tasks listed under "mt" are removed locally through DataSyncHelper, and a
                    // non-empty list marks the report as having more results.
                    if (wfis.has("mt")) {
                        System.out.println("");
                        JSONArray ma = wfis.optJSONArray("mt");
                        Logger.error("##SEARCH_API Clear Missed tasks array_From_api", "" + ma);
                        if (ma.length() > 0)
                            report.setHasMore(true);
                        DataSyncHelper.removeTasks(ma);
                    }

                    // Links are read from "toc" only when AppUtils2 accepts the array; otherwise
                    // the report gets an empty link list.
                    if (AppUtils2.isJsonArrayValid(toc)) {
                        // links
                        int toclen = toc.length();
                        for (int j = 0; j < toclen; j++) {
                            links.add(new ReportData.AppLink(toc.optJSONObject(j)));
                        }
                    }
                    report.setLinks(links);

                    // workflows
                    JSONArray wa = wfis.optJSONArray("wfi");
                    // Each "wfi" element is cast to JSONObject, so every entry must be an object
                    // that carries an "afo" object.
                    for (int i = 0; i < wa.length(); i++) {
                        JSONObject wfi = (JSONObject) wa.opt(i);

                        JSONObject afo = wfi.optJSONObject("afo");
                        Record r = new Record();
                        r.setLatitude(wfi.optLong("fid")); // fid

                        r.setLatitude(afo.optLong("afid"));
                        r.setLongitude(afo.optDouble("dist"));
                        r.setRegion(afo.optString("fot"));
                        r.setCountry(afo.optString("fost"));
                        // The task's longitude "folnt" is stored as altitude and its latitude
                        // "folat" as heading; TaskDistanceComparator reads these two fields back
                        // as coordinates.
                        r.setAltitude(afo.optDouble("folnt"));
                        r.setHeading(afo.optDouble("folat"));
                        r.setMode(afo.optString("tid"));
                        r.setAddress(wfi.optString("wiid"));
                        // The integer "fid" becomes the record's sort order.
                        r.setSortOrder(wfi.optInt("fid"));

                        r.setPrefix(afo.optString("tav"));

                        r.setActive(true);

                        r.setNotes(afo.optString("tp"));
                        r.setPostalCode(afo.optString("td"));

                        // A missing or blank "tab" falls back to a fixed default name before being
                        // stored in the photo field.
                        String appName = afo.optString("tab", "");
                        if (appName.trim().isEmpty())
                            appName = "Examplesoft";

                        r.setPhoto(appName);

                        r.setQualifier(afo.optString("tar"));

                        r.setSummary(afo.optString("cd"));

                        r.setName(afo.optString("lvpt"));
                        // Every parsed record gets the fixed text "SAVED". "trb" defaults to an
                        // empty string, and "tas" defaults to 1 when it is missing or not a
                        // number.
                        r.setText("SAVED");
                        r.setReference(afo.optString("trb", ""));
                        r.setVersion(afo.optInt("tas", 1));
                        records.add(r);
                    }
                } else {
                    ErrorFactory.throwUnknownError();
                }
            }
        }
        // Records are set even when parsing stopped early, so the report always carries a
        // non-null, possibly empty, list.
        report.setRecords(records);

        return report;
    }

}
