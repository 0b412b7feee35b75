/*
 * Loads forms from the server through ApiClient.postJson. fetchForm posts the form-object id and
 * parses the returned "afo". searchForms posts a JSON search description and parses the returned
 * list. Missing or malformed responses and failure statuses are handed to the ErrorFactory and
 * WorkflowApiErrors helpers.
 */
package formsource;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ApiClient;
import app.api.ErrorFactory;
import app.api.errors.WorkflowApiErrors;
import app.db2.DataStore;
import app.model.FormRecord;
import app.util.AppUtils;
import paging.RetryPolicy;
import data.json.FormJsonMapper;
import data.json.ItemJsonMapper;
import app.form.Coordinates;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFormSource implements FormSource {

    @Override
    public FormRecord fetchForm(String afoGUID, String authToken) {

        ApiClient apiClient = Axonator.getWebClient();
        Map<String, String> postData = new HashMap<>();
        // Sent as the single form field "afoid".
        postData.put("afoid", afoGUID);
        JSONObject data = apiClient.postJson(AppUtils.selectedAssetObjectUrl, null,
                null, postData, authToken);

        // The expected shape is {"ao_resp": {"status": ..., "afo": {...}}}. A null response is
        // reported as a network error.
        if(data == null) {
            ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
        } else {
            JSONObject aoResp = data.optJSONObject("ao_resp");
            if(aoResp == null){
                ErrorFactory.throwNetworkError(new JSONException("Data received isn't in correct format. Please try again later."));
            }
            // A "failed" status hands the whole ao_resp object to WorkflowApiErrors.
            if ("failed".equals(aoResp.optString("status"))){
                WorkflowApiErrors.throwWorkflowFailure(aoResp);
            }
            JSONObject afo = aoResp.optJSONObject("afo");
            if (afo != null) {
                FormRecord formRecord = new FormJsonMapper().parseObject(afo);
                // When a draft of this form is saved locally, the server copy takes the draft's
                // saved id. The fetched record then refers to the existing local draft.
                if (FormRecord.isDraftSaved(formRecord.getUniqueId())) {
                    DataStore dataStore = new DataStore(Axonator.getContext());
                    dataStore.useHelper();
                    FormRecord savedFormRecord = dataStore.findItemByName(formRecord.getUniqueId());
                    dataStore.reset();
                    formRecord.setSavedId(savedFormRecord.getSavedId());
                }
                return formRecord;
            }
            else
            {
                ErrorFactory.throwNetworkError(new JSONException("Null JSON object received"));
            }
        }
        // Reached only if an error helper above returns normally.
        return null;
    }

    @Override
    public List<FormRecord> searchForms(String searchQuery, long afid, Coordinates coordinates,
                                        RetryPolicy retryPolicy, String authToken) {
        ApiClient apiClient = Axonator.getWebClient();
        JSONObject wfiSearchValueObject = new JSONObject();
        try {
            // org.json putOpt skips null values, so a null searchQuery sends no "kw" key. folnt
            // and folat carry longitude and latitude. offset and limit page through results using
            // retryPolicy.
            wfiSearchValueObject.putOpt("srct", "A");
            wfiSearchValueObject.putOpt("sc", "f");
            wfiSearchValueObject.putOpt("afid", afid);
            wfiSearchValueObject.put("folnt", coordinates.getLongitude());
            wfiSearchValueObject.put("folat", coordinates.getLatitude());
            wfiSearchValueObject.putOpt("kw", searchQuery);
            wfiSearchValueObject.putOpt("offset", retryPolicy.offset);
            wfiSearchValueObject.putOpt("limit", retryPolicy.limit);
        } catch (JSONException e) {
            // A failed put is only printed, and the request goes out with the keys added before
            // it.
            e.printStackTrace();
        }

        Map<String, String> postData = new HashMap<>();
        // The whole search object travels as one string under the form field "search".
        postData.put("search", wfiSearchValueObject.toString());
        JSONObject data = apiClient.postJson(AppUtils.searchUrl, null, null,
                postData, authToken);

        // A null response, or one without "wfis_resp", returns null. A status of "success" parses
        // wfis_resp.wfis.form_objects into records. Any other status goes to throwUnknownError.
        if (data != null && data.has("wfis_resp")) {
            JSONObject wfis = data.optJSONObject("wfis_resp");

            if (wfis.optString("status").equals("success")) {
                JSONArray itemsArray = wfis.optJSONObject("wfis").optJSONArray("form_objects");
                return new ItemJsonMapper().parseList(itemsArray);
            } else {
                ErrorFactory.throwUnknownError();
            }
        }
        return null;
    }

}
