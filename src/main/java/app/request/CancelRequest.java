/*
 * Pairs a task with its tag, so one call marks the task cancelled and then has the canceller
 * dequeue it and abort its tagged HTTP call.
 */
package app.request;

public class CancelRequest {
    private ThreadedRequest task;
    private RequestCanceller canceller;
    private String tag;

    public CancelRequest(ThreadedRequest task, RequestCanceller canceller, String tag) {
        this.task = task;
        this.canceller = canceller;
        this.tag = tag;
    }

    public void cancel() {
        task.cancel(true);
        canceller.cancel(tag, task);
    }
}
