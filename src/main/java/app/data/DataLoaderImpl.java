/*
 * Implements the loader by submitting a ThreadedRequest to the shared TaskExecutor; the request's
 * doWork queries the repository with the four arguments.
 */
package app.data;

import java.util.List;

import app.api.ApiException;
import app.input.TimedNote;
import app.repository.RepositoryProvider;
import app.request.TaskCallback;
import app.request.TaskExecutor;
import app.request.ThreadedRequest;

public class DataLoaderImpl implements DataLoader {
    private RepositoryProvider repository = new RepositoryProvider();

    @Override
    public void load(final long firstId, final String firstValue, final long secondId, final String secondValue, TaskCallback<List<TimedNote>, List<TimedNote>, ApiException, ApiException> taskCallback) {
        // taskCallback is handed to the request's constructor rather than called here, and load
        // returns as soon as the request is submitted.
        TaskExecutor.getInstance().submit(new ThreadedRequest<List<TimedNote>, ApiException>(taskCallback) {
            @Override
            protected List<TimedNote> doWork() {
                return DataLoaderImpl.this.repository.getRepository().findNotes(firstId, firstValue, secondId, secondValue);
            }
        });
    }
}
