/*
 * Contract for stopping a queued request by its tag and task.
 */
package app.request;

public interface RequestCanceller {

    void cancel(String tag, ThreadedRequest runnable);
}
