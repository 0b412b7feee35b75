package taskapi;

import org.json.JSONObject;

import app.api.ApiException;
import app.form.Coordinates;
import app.model.ReportData;
import app.model.WorkOrder;
import app.request.CancelRequest;
import app.request.TaskCallback;
import app.request.TaskExecutor;
import app.request.ThreadedRequest;
import app.request.WebRequestCanceller;
import paging.RetryPolicy;
import taskrepo.TaskRepository;
import taskrepo.TaskRepositoryProvider;

/**
 * SyncApi on the online task repository, but download, which reads a task stored on the device
 * (such as a local draft) from the local one, as TaskRepositoryProvider.createRepository picks it.
 * Each call becomes a ThreadedRequest on the shared TaskExecutor, and the tag is handed to the web
 * client as the request name, so cancelling the returned CancelRequest also stops the HTTP call.
 */
public class SyncRequestBuilder implements SyncApi {

    private final TaskRepository repository;

    public SyncRequestBuilder() {
        repository = new TaskRepositoryProvider().createOnlineRepository(null);
    }

    /**
     * A failed search is sent again while page.canRetry(), counting each repeat in
     * page.retryCount; a cancelled request is not repeated.
     */
    @Override
    public CancelRequest search(final String keyword, final String type, final long listId,
            final Coordinates centroid, final RetryPolicy page, final String tag,
            TaskCallback<ReportData, ?, ApiException, ApiException> callback) {
        ThreadedRequest<ReportData, ApiException> request = new ThreadedRequest<ReportData, ApiException>(callback) {
            @Override
            protected ReportData doWork() {
                while (true) {
                    try {
                        return repository.searchTasks(keyword, type, listId, centroid, page, tag);
                    } catch (ApiException e) {
                        if (isCancelled() || !page.canRetry()) {
                            throw e;
                        }
                        page.retryCount++;
                    }
                }
            }
        };
        return submit(request, tag);
    }

    @Override
    public CancelRequest accept(final String taskId, final String tag,
            TaskCallback<WorkOrder, ?, ApiException, ApiException> callback) {
        ThreadedRequest<WorkOrder, ApiException> request = new ThreadedRequest<WorkOrder, ApiException>(callback) {
            @Override
            protected WorkOrder doWork() {
                return repository.getTaskSummary(taskId, tag);
            }
        };
        return submit(request, tag);
    }

    @Override
    public CancelRequest release(final String taskId, final String tag,
            TaskCallback<JSONObject, ?, ApiException, ApiException> callback) {
        ThreadedRequest<JSONObject, ApiException> request = new ThreadedRequest<JSONObject, ApiException>(callback) {
            @Override
            protected JSONObject doWork() {
                return repository.fetchTaskJson(taskId, tag);
            }
        };
        return submit(request, tag);
    }

    @Override
    public CancelRequest download(final String taskId, final String tag,
            TaskCallback<WorkOrder, ?, ApiException, ApiException> callback) {
        ThreadedRequest<WorkOrder, ApiException> request = new ThreadedRequest<WorkOrder, ApiException>(callback) {
            @Override
            protected WorkOrder doWork() {
                return new TaskRepositoryProvider().createRepository(taskId).getTaskDetails(taskId, tag);
            }
        };
        return submit(request, tag);
    }

    private CancelRequest submit(ThreadedRequest<?, ApiException> request, String tag) {
        TaskExecutor.getInstance().submit(request);
        return new CancelRequest(request, new WebRequestCanceller(), tag);
    }
}
