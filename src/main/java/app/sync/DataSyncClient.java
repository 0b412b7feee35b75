/*
 * Sends one sync request and turns the reply into a result or a thrown error. Operation arrays are
 * packed into one JSON string and merge records into another, and both are sent as form parameters
 * with the device id alongside the files. The reply is checked at its top level, then inside
 * data_resp, and only a data_resp with status success is returned.
 */
package app.sync;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.ErrorFactory;
import app.api.ProgressListener;
import app.api.errors.SyncApiErrors;
import app.logging.Logger;
import app.util.AppUtils;
import app.util.DeviceIdentity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncClient implements DataSyncApi {
    
    private String getDeviceId(){
        return DeviceIdentity.getDeviceId(com.zalretix.Utilities.audiorecorder.Axonator.getContext());
    }

    @Override
    public JSONObject sendSync(JSONArray mergeRecordsArray, JSONArray actionOpsArray,
                               JSONArray transactionOpsArray, JSONArray rejectedTransactionOpsArray,
                               JSONArray dataTasksArray, List<String> convertedFilePaths, ProgressListener progressListener, String endpoint) {

        JSONObject mergeData = new JSONObject();
        try {
            // putOpt skips a null array, so a missing operation list leaves its key out of md
            // instead of failing.
            mergeData.putOpt("ao", actionOpsArray);
            mergeData.putOpt("to", transactionOpsArray);
            mergeData.putOpt("rto", rejectedTransactionOpsArray);
            mergeData.putOpt("dt", dataTasksArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("md", mergeData.toString());
        // The merge records array is dereferenced directly, so it must not be null.
        parameters.put("ma", mergeRecordsArray.toString());

        // A failure to read the device id is logged and the request still goes out, just without a
        // device_id parameter.
        try {
            parameters.put("device_id", getDeviceId());
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed to fetch device IMEI number, please check if you have granted READ_PHONE_STATE permission.");
        }

        Logger.debug("Syncing Process: REQ", mergeData.toString());

        String url = AppUtils.syncDataUrl;
        JSONObject response =
                Axonator.getWebClient().uploadFiles(url, null, null, parameters, convertedFilePaths, progressListener, endpoint);
        Logger.debug(" Syncing Process: Response", response.toString());

        String status = response.optString("status");

        // A top-level failed status goes to the sync failure path before data_resp is examined.
        if("failed".equals(status)){
            SyncApiErrors.throwSyncDataFailure(response);
        }

        JSONObject dataResp = response.optJSONObject("data_resp");

        // A reply with no data_resp object is reported as a network error; null is returned if
        // that call comes back.
        if(dataResp == null) {
            final JSONException e = new JSONException("Null JSON object received");//If data_resp is not in received JSON Object.
            ErrorFactory.throwNetworkError(e);
            return null;
        }

        status = dataResp.optString("status");

        // Status is read again from data_resp: success returns it, failed goes to the sync failure
        // path, and any other or missing value goes to the unknown-error path.
        if("success".equals(status)){
            return dataResp;
        }else if("failed".equals(status)){
            SyncApiErrors.throwSyncDataFailure(dataResp);
        }else {
            ErrorFactory.throwUnknownError();
        }

        // Reached only if one of the error calls above returns instead of throwing.
        return null;
    }
}
