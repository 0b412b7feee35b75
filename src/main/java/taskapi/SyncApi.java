package taskapi;

import org.json.JSONObject;

import app.api.ApiException;
import app.form.Coordinates;
import app.model.ReportData;
import app.model.WorkOrder;
import app.request.CancelRequest;
import app.request.TaskCallback;
import paging.RetryPolicy;

/**
 * Server task operations run off the main thread. Each call is sent under the given tag, and the
 * returned CancelRequest cancels it; the callback gets the result or the ApiException on the main
 * thread.
 */
public interface SyncApi {

    /**
     * One page of the server task search, with the task counts ("links") of the user's forms.
     */
    CancelRequest search(String keyword, String type, long listId, Coordinates centroid,
            RetryPolicy page, String tag,
            TaskCallback<ReportData, ?, ApiException, ApiException> callback);

    /**
     * Assigns the task to the user and returns its work order.
     */
    CancelRequest accept(String taskId, String tag,
            TaskCallback<WorkOrder, ?, ApiException, ApiException> callback);

    /**
     * Gives the task back; the callback gets the server's reply.
     */
    CancelRequest release(String taskId, String tag,
            TaskCallback<JSONObject, ?, ApiException, ApiException> callback);

    /**
     * Fetches the full work order of the task.
     */
    CancelRequest download(String taskId, String tag,
            TaskCallback<WorkOrder, ?, ApiException, ApiException> callback);
}
