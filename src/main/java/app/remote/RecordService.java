/*
 * Declares the asynchronous record operations of the remote layer. Every method takes a
 * TaskCallback typed with JSONObject or JSONArray results and ApiException errors. Most return
 * nothing, so the callback is the only channel back; startFetchRecord and queryRecords also hand
 * back the submitted work. RecordServiceImpl runs each call on TaskExecutor and forwards its
 * arguments in order to one ApiService method.
 */
package app.remote;

import app.request.CancelRequest;
import app.request.TaskCallback;
import app.request.ThreadedRequest;
import app.api.ApiException;
import app.api.ProgressListener;
import app.model.FormSummary;

import org.json.JSONArray;
import org.json.JSONObject;

public interface RecordService {

    void fetchRecord(String appId, String recordId,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    void fetchRecords(String appId, String formId,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    void fetchLinkedRecords(String appId, String recordId,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    void createRecord(String appId, String formId, String recordId, String dataFieldValues,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    void createRecordWithAttachment(String appId, String formId, String recordId,
            ProgressListener progressListener,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    void uploadRecord(String appId, String formId, String recordId, String filePath,
            ProgressListener progressListener,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    void updateRecord(String appId, String formId, String recordId, String dataFieldValues,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    void updateRecordWithAttachment(String appId, String formId, String recordId,
            ProgressListener progressListener,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    void submitForm(String appId, FormSummary form, String dataFieldValues,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    /**
     * When the boolean is true, RecordServiceImpl first uploads the locally stored items, tasks
     * and forms and removes the synced entries once the upload succeeds; in both cases it then
     * logs out with the password.
     */
    void syncWidgetData(String appId, String password, boolean projectName,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    /**
     * offset and limit reach ApiService.fetchFormPage unchanged, with no range check on this path.
     */
    void fetchRecordsPage(String appId, String formType, String projectName,
            String scope, String decision, int offset, int limit, String recordId,
            TaskCallback<JSONArray, JSONArray, ApiException, ApiException> callback);

    /**
     * Unlike fetchRecord, returns the request after it has been submitted, so the caller holds the
     * running ThreadedRequest.
     */
    ThreadedRequest<JSONObject, ApiException> startFetchRecord(String appId, String recordId,
            TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);

    /**
     * Arguments are matched by position: the implementation names them differently, forwards all
     * seven strings in order, and also hands the seventh to the returned CancelRequest.
     */
    CancelRequest queryRecords(String appId, String formId, String searchString, String sortBy, String sortType, String deskName, String formType,
            TaskCallback<JSONArray, JSONArray, ApiException, ApiException> callback);

    void saveRecordState(String appId, String serviceId, String portId, String portType, String phoneNumber, String parameter, boolean requireOtp, String token,
                         TaskCallback<JSONObject, JSONObject, ApiException, ApiException> callback);
}
