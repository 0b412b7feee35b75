/*
 * Declares the client's network calls, each taking the session's auth token and returning the
 * parsed JSON reply, or a JSON array for the two paged form lookups. ApiServiceImpl implements
 * every call through one shared web client. Several calls also take a TaskCallback or a
 * ProgressListener, but they return their result directly instead of waiting for a callback.
 */
package api;

import app.api.ApiException;
import app.api.ProgressListener;
import app.model.FormSummary;
import app.request.TaskCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ApiService {

    JSONObject checkAppUpdate(String authToken, FormSummary app, String clientVersion);

    JSONObject requestPasswordReset(String email, String authToken);

    /**
     * The boolean force flag travels to the server as the text "true" or "false" in
     * ApiServiceImpl.
     */
    JSONObject login(String username, String password, String deviceType, String token, String deviceId, String actualDeviceId, boolean shouldForceLogin, String authToken);

    JSONObject logout(String deviceId, String authToken);

    /**
     * In ApiServiceImpl this is a GET to the given url that carries data as a parameter, and the
     * reply is returned without a status check.
     */
    JSONObject syncData(String url, String data, String authToken, ProgressListener progressListener,
                        TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback);

    JSONObject fetchData(String url, String authToken, TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback);

    JSONObject uploadFile(String url, String data, String authToken, ProgressListener progressListener,
                        TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback);

    /**
     * Here files is the text of a JSON array of file names. An empty or unparsable array makes
     * ApiServiceImpl post only the data.
     */
    JSONObject uploadFiles(String url, String data, String files, String authToken, ProgressListener progressListener,
                          TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback);

    JSONObject sendData(String data, String authToken, TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback);

    JSONObject sendLogs(String logs, String authToken, TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback);

    JSONObject submitFormField(String formId, String fieldValue, String fieldId, String authToken,
                               TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback);

    JSONObject sendDeviceInfo(String userId, String appVersion, String appId, String authToken,
                                TaskCallback<JSONObject, JSONObject, ApiException, ApiException> taskCallback);

    /**
     * The result is the array at fo_resp.fo in the reply. It is null when either level is missing.
     */
    JSONArray fetchFormPage(String formId, String sourceFormId, String widgetIdentifier, String key, String parameters,
                            int page, int pageSize, String authToken);

    /**
     * Here limit and offset are strings, so they are sent exactly as given, with no range check.
     */
    JSONArray fetchFormChoices(String formId, String parameters, String fieldId, String limit,
                               String offset, String keyword, String authToken);
}
