/*
 * Runs remote record-service requests on behalf of an ApiActivityHandler. Each request method
 * shows a non-cancelable progress dialog on the handler's current activity, makes one service call
 * tagged with a fresh random request id, and reports back by naming either the success or the
 * error callback it was given. The service callbacks pass payloads through unchanged, and results
 * reach the handler as JSON text. Each request dismisses its own dialog in both onResult and
 * onError. fetchRoles, fetchReferences and fetchWorkflowSubmissions first offer an error to
 * ErrorHandler, while the other three report every error directly.
 */
package app.api3;

import android.app.ProgressDialog;

import com.zalretix.Utilities.audiorecorder.Axonator;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ApiException;
import app.db2.DataStore;
import app.model.FormSummary;
import app.model.UserSession;
import app.remote.RecordService;
import app.remote.RecordServiceImpl;
import app.request.ErrorHandler;
import app.request.TaskCallback;
import app.util.AppUtils;

public class ApplicationManager
{
  /**
   * Holds the instance that getInstance creates on its first call; because it is public, it can
   * also be replaced or cleared directly.
   */
  public static ApplicationManager instance;

  public static ApplicationManager getInstance()
  {
    if (instance == null)
      instance = new ApplicationManager();
    return instance;
  }

  /**
   * Sends the application id, user id and verify key through uploadRecord. On success, the
   * handler's onLoadSuccess callback gets the result JSON as a string; on failure, onLoadError
   * gets the exception message.
   */
  public void verifyApplication(String applicationId, String userId, String verifyKey, ApiActivityHandler activity, String onLoadSuccess, String onLoadError)
  {
    RecordService recordService = new RecordServiceImpl();
    // A new random UUID on each call gives every request its own id, even when the same
    // application is checked twice.
    String requestId = java.util.UUID.randomUUID().toString();
    ProgressDialog progressDialog = new ProgressDialog(activity.getCurrentActivity());
    progressDialog.setMessage("Checking...");
    // Because the dialog is non-cancelable, it stays up until onResult or onError dismisses it.
    progressDialog.setCancelable(false);
    progressDialog.show();
    // onVerifyProgress is passed as the progress listener; it receives each progress value and
    // discards it.
    recordService.uploadRecord(applicationId, userId, verifyKey, requestId, ApplicationManager::onVerifyProgress, new TaskCallback<org.json.JSONObject, org.json.JSONObject, ApiException, ApiException>()
    {
      @Override
      public void onResult(JSONObject result)
      {
        progressDialog.dismiss();
        activity.onAPISuccess(onLoadSuccess, result.toString());
      }

      @Override
      public ApiException mapError(ApiException progress)
      {
        // Errors pass through unchanged, so onError sees the service's own ApiException.
        return progress;
      }

      @Override
      public void onError(ApiException error)
      {
        progressDialog.dismiss();
        activity.onAPIError(onLoadError, error.getMessage());
      }

      // This is an identity step, so the JSON object comes back exactly as the service produced
      // it.
      @Override
      public JSONObject process(JSONObject progress)
      {
        return progress;
      }
    });
  }

  /**
   * Follows the same flow as verifyApplication, but sends no key, uses createRecordWithAttachment
   * and shows a "Fetching..." dialog.
   */
  public void fetchApplication(String applicationId, String userId, ApiActivityHandler activity, String onLoadSuccess, String onLoadError)
  {
    RecordService recordService = new RecordServiceImpl();
    String requestId = java.util.UUID.randomUUID().toString();
    ProgressDialog progressDialog = new ProgressDialog(activity.getCurrentActivity());
    progressDialog.setMessage("Fetching...");
    progressDialog.setCancelable(false);
    progressDialog.show();
    recordService.createRecordWithAttachment(applicationId, userId, requestId, ApplicationManager::onFetchProgress, new TaskCallback<org.json.JSONObject, org.json.JSONObject, ApiException, ApiException>()
    {
      @Override
      public void onResult(JSONObject result)
      {
        progressDialog.dismiss();
        activity.onAPISuccess(onLoadSuccess, result.toString());
      }

      @Override
      public ApiException mapError(ApiException progress)
      {
        return progress;
      }

      @Override
      public void onError(ApiException error)
      {
        progressDialog.dismiss();
        activity.onAPIError(onLoadError, error.getMessage());
      }

      @Override
      public JSONObject process(JSONObject progress)
      {
        return progress;
      }
    });
  }

  /**
   * Sends only the application id and key, with no user id, through updateRecordWithAttachment;
   * onCheckProgress ignores the progress values.
   */
  public void verifyApplicationKey(String applicationId, String verifyKey, ApiActivityHandler activity, String onLoadSuccess, String onLoadError)
  {
    RecordService recordService = new RecordServiceImpl();
    String requestId = java.util.UUID.randomUUID().toString();
    ProgressDialog progressDialog = new ProgressDialog(activity.getCurrentActivity());
    progressDialog.setMessage("Checking...");
    progressDialog.setCancelable(false);
    progressDialog.show();
    recordService.updateRecordWithAttachment(applicationId, verifyKey, requestId, ApplicationManager::onCheckProgress, new TaskCallback<org.json.JSONObject, org.json.JSONObject, ApiException, ApiException>()
    {
      @Override
      public void onResult(JSONObject result)
      {
        progressDialog.dismiss();
        activity.onAPISuccess(onLoadSuccess, result.toString());
      }

      @Override
      public ApiException mapError(ApiException progress)
      {
        return progress;
      }

      @Override
      public void onError(ApiException error)
      {
        progressDialog.dismiss();
        activity.onAPIError(onLoadError, error.getMessage());
      }

      @Override
      public JSONObject process(JSONObject progress)
      {
        return progress;
      }
    });
  }

  /**
   * Looks the form up in a new local DataStore built from the context held by Axonator rather than
   * from the handler's activity. useHelper runs before findForm and reset runs after it. The
   * method returns whatever findForm yields, and fetchRoles treats a null result as not found.
   */
  public FormSummary findApplicationById(long applicationId)
  {
    DataStore store = new DataStore(Axonator.getContext());
    store.useHelper();
    FormSummary application = store.findForm(applicationId);
    // The form has already been read into application before the store is reset.
    store.reset();
    return application;
  }

  /**
   * Takes the user id from the session and the version from the locally stored application, then
   * requests the roles through updateRecord. Unlike the three methods above, it needs a local
   * record first and lets ErrorHandler consume errors.
   */
  public void fetchRoles(ApiActivityHandler activity, long applicationId, String onLoadSuccess, String onLoadError)
  {
    String userId = String.valueOf(UserSession.getInstance(activity.getCurrentActivity()).getUserId());
    FormSummary application = findApplicationById(applicationId);
    // When the local application is missing, the method reports the error and returns before any
    // dialog exists, so there is nothing to dismiss.
    if (application == null)
    {
      activity.onAPIError(onLoadError, "Application not found!");
      return;
    }

    String appVersion = application.getVersion();
    RecordService recordService = new RecordServiceImpl();
    String requestId = java.util.UUID.randomUUID().toString();
    ProgressDialog progressDialog = new ProgressDialog(activity.getCurrentActivity());
    progressDialog.setMessage("Fetching roles...");
    progressDialog.setCancelable(false);
    progressDialog.show();
    // The request carries the user id, the application id converted to text and the stored
    // version; no progress listener is passed.
    recordService.updateRecord(userId, String.valueOf(applicationId), appVersion, requestId, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>()
    {
      @Override
      public void onResult(JSONObject result)
      {
        progressDialog.dismiss();
        activity.onAPISuccess(onLoadSuccess, result.toString());
      }

      @Override
      public ApiException mapError(ApiException progress)
      {
        return progress;
      }

      @Override
      public void onError(ApiException error)
      {
        progressDialog.dismiss();

        // When ErrorHandler returns true, the error counts as handled and onLoadError is skipped.
        // The dialog has already been dismissed in either case.
        if (ErrorHandler.handleError(error, activity.getCurrentActivity()))
          return;

        activity.onAPIError(onLoadError, error.getMessage());
      }

      @Override
      public JSONObject process(JSONObject progress)
      {
        return progress;
      }
    });
  }

  /**
   * Requests records for the application and module with the fixed arguments 1 and 500 and null
   * for the other three. The JSONArray result reaches the handler as its JSON text.
   */
  public void fetchReferences(ApiActivityHandler activity, String applicationId, String searchString, String moduleId, String onLoadSuccess, String onLoadError)
  {
    RecordService recordService = new RecordServiceImpl();
    String requestId = java.util.UUID.randomUUID().toString();
    ProgressDialog progressDialog = new ProgressDialog(activity.getCurrentActivity());
    progressDialog.setMessage("Fetching references...");
    progressDialog.setCancelable(false);
    progressDialog.show();
    // The results arrive as a JSONArray, so this callback is typed on JSONArray rather than
    // JSONObject.
    recordService.fetchRecordsPage(applicationId, null, moduleId, null, null, 1, 500, requestId, new TaskCallback<JSONArray, JSONArray, ApiException, ApiException>()
    {
      @Override
      public void onResult(JSONArray result)
      {
        progressDialog.dismiss();
        activity.onAPISuccess(onLoadSuccess, result.toString());
      }

      @Override
      public ApiException mapError(ApiException progress)
      {
        return progress;
      }

      @Override
      public void onError(ApiException error)
      {
        progressDialog.dismiss();

        if (ErrorHandler.handleError(error, activity.getCurrentActivity()))
          return;

        activity.onAPIError(onLoadError, error.getMessage());
      }

      @Override
      public JSONArray process(JSONArray progress)
      {
        return progress;
      }
    });
  }

  public void fetchWorkflowSubmissions(ApiActivityHandler activity, String applicationId, String onLoadSuccess, String onLoadError)
  {
    // The URL is built by plain concatenation, so tasksUrl must supply any separator before the
    // id. For example, id 42 gives tasksUrl + "42/workflow-submissions-data/".
    String url = AppUtils.tasksUrl + applicationId + "/workflow-submissions-data/";
    RecordService recordService = new RecordServiceImpl();
    String requestId = java.util.UUID.randomUUID().toString();
    ProgressDialog progressDialog = new ProgressDialog(activity.getCurrentActivity());
    progressDialog.setMessage("Fetching...");
    progressDialog.setCancelable(false);
    progressDialog.show();
    recordService.fetchRecord(url, requestId, new TaskCallback<JSONObject, JSONObject, ApiException, ApiException>()
    {
      @Override
      public void onResult(JSONObject result)
      {
        progressDialog.dismiss();
        activity.onAPISuccess(onLoadSuccess, result.toString());
      }

      @Override
      public ApiException mapError(ApiException progress)
      {
        return progress;
      }

      @Override
      public void onError(ApiException error)
      {
        progressDialog.dismiss();

        if (ErrorHandler.handleError(error, activity.getCurrentActivity()))
          return;

        activity.onAPIError(onLoadError, error.getMessage());
      }

      @Override
      public JSONObject process(JSONObject progress)
      {
        return progress;
      }
    });
  }

  /**
   * These three listeners serve the verify, fetch and key-check calls; each accepts a progress
   * value and does nothing with it.
   */
  private static void onVerifyProgress(float progress)
  {

  }

  private static void onFetchProgress(float progress)
  {

  }

  private static void onCheckProgress(float progress)
  {

  }
}
