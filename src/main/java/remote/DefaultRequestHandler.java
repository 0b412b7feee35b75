/*
 * Runs record lookups off the caller's thread: each public method wraps its work in an anonymous
 * ThreadedRequest and passes it to submit, which queues it on the TaskExecutor singleton and
 * returns a CancelRequest tying that request to a WebRequestCanceller under the same tag.
 * fetchAssets always asks the remote source, while downloadRecord tries a locally stored draft
 * first and falls back to the server. Both sources are created once per handler and shared by all
 * of its requests.
 */
package remote;

import java.util.List;

import app.api.ApiException;
import app.form.Coordinates;
import app.model.FormRecord;
import app.request.CancelRequest;
import app.request.TaskCallback;
import app.request.TaskExecutor;
import app.request.ThreadedRequest;
import app.request.WebRequestCanceller;
import formsource.FormSource;
import formsource.LocalFormSource;
import formsource.RemoteFormSource;
import paging.RetryPolicy;

/**
 * RequestHandler on the form sources: each call becomes a ThreadedRequest on the shared
 * TaskExecutor, and the tag is handed to the web client as the request name, so cancelling the
 * returned CancelRequest also stops the HTTP call.
 */
public class DefaultRequestHandler implements RequestHandler {

    private final FormSource remoteSource = new RemoteFormSource();
    private final FormSource localSource = new LocalFormSource();

    @Override
    public CancelRequest fetchAssets(final String keyword, final long workflowId,
            final Coordinates coordinates, final RetryPolicy policy, final String tag,
            TaskCallback<List<FormRecord>, ?, ApiException, ApiException> callback) {
        ThreadedRequest<List<FormRecord>, ApiException> request =
                new ThreadedRequest<List<FormRecord>, ApiException>(callback) {
                    @Override
                    protected List<FormRecord> doWork() {
                        // The policy goes to the source as it is, so any paging or retrying of the
                        // search is the source's work.
                        return remoteSource.searchForms(keyword, workflowId, coordinates, policy, tag);
                    }
                };
        return submit(request, tag);
    }

    @Override
    public CancelRequest downloadRecord(final String recordId, final String tag,
            final boolean outdated, TaskCallback<FormRecord, ?, ApiException, ApiException> callback) {
        ThreadedRequest<FormRecord, ApiException> request =
                new ThreadedRequest<FormRecord, ApiException>(callback) {
                    @Override
                    protected FormRecord doWork() {
                        // With outdated true, isDraftSaved is never called and the server is
                        // always asked.
                        if (!outdated && FormRecord.isDraftSaved(recordId)) {
                            FormRecord local = localSource.fetchForm(recordId, tag);
                            // A record marked as a saved draft that the local source cannot return
                            // (null) falls through to the server fetch.
                            if (local != null) {
                                return local;
                            }
                        }
                        return remoteSource.fetchForm(recordId, tag);
                    }
                };
        return submit(request, tag);
    }

    private CancelRequest submit(ThreadedRequest<?, ApiException> request, String tag) {
        // The request is queued before the CancelRequest exists, so it may already be running when
        // the caller gets the handle.
        TaskExecutor.getInstance().submit(request);
        return new CancelRequest(request, new WebRequestCanceller(), tag);
    }
}
