/*
 * Stops a request on both layers: it removes the task from the executor's queue if it hasn't
 * started, then cancels the web client's call with the same tag.
 */
package app.request;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.logging.Logger;

public class WebRequestCanceller implements RequestCanceller {

    @Override
    public void cancel(String tag, ThreadedRequest runnable) {
        TaskExecutor.getInstance().removeTask(runnable);
        Axonator.getWebClient().cancel(tag);
       Logger.info("TAG", "Cancelled");
    }

}
