/*
 * Declares the single sync call: merge records, operation arrays, files to upload, a progress
 * listener and an endpoint go in, and JSON comes out.
 */
package app.sync;

import java.util.List;

import app.api.ProgressListener;

import org.json.JSONArray;
import org.json.JSONObject;

public interface DataSyncApi {
    JSONObject sendSync(JSONArray mergeRecordsArray, JSONArray actionOpsArray,
                        JSONArray transactionOpsArray, JSONArray rejectedTransactionOpsArray,
                        JSONArray dataTasksArray, List<String> convertedFilePaths, ProgressListener progressListener, String endpoint);
}
