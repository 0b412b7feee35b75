/*
 * Asynchronous lookup of TimedNote lists for two id/value pairs, with results and ApiException
 * failures reported through the supplied TaskCallback.
 */
package app.data;

import app.api.ApiException;
import app.input.TimedNote;
import app.request.TaskCallback;

import java.util.List;

public interface DataLoader {
    void load(long firstId, String firstValue, long secondId, String secondValue, TaskCallback<List<TimedNote>, List<TimedNote>, ApiException, ApiException> taskCallback);
}
