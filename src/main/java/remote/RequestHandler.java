package remote;

import java.util.List;

import app.api.ApiException;
import app.form.Coordinates;
import app.model.FormRecord;
import app.request.CancelRequest;
import app.request.TaskCallback;
import paging.RetryPolicy;

/**
 * Loads form records (asset-form objects) off the main thread: one record by its GUID, or a page
 * of a workflow's records found by a search. Results arrive through the TaskCallback; the
 * returned CancelRequest stops the call.
 */
public interface RequestHandler {

    /**
     * One page (policy.offset, policy.limit) of the records of workflow workflowId whose text
     * matches keyword, nearest to coordinates first.
     */
    CancelRequest fetchAssets(String keyword, long workflowId, Coordinates coordinates,
            RetryPolicy policy, String tag,
            TaskCallback<List<FormRecord>, ?, ApiException, ApiException> callback);

    /**
     * The record recordId. With outdated false a copy stored on the device is used when there
     * is one; with outdated true (or no local copy) it is fetched from the server.
     */
    CancelRequest downloadRecord(String recordId, String tag, boolean outdated,
            TaskCallback<FormRecord, ?, ApiException, ApiException> callback);
}
