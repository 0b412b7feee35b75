/*
 * Base class for background work run on the TaskExecutor. run calls doWork off the main thread,
 * passes the result through the callback's process step and posts onResult to the main looper.
 * Failures are normalised, mapped with mapError and posted to onError. cancel sets a flag and
 * drops the callback, and the flag is checked between stages, so no later stage runs once a check
 * sees it.
 */
package app.request;

import android.os.Handler;
import android.os.Looper;

import app.api.ApiException;
import app.api.ErrorFactory;
import app.logging.Logger;
import app.util.WidgetFactory;

public abstract class ThreadedRequest<D, E extends Throwable> implements Runnable {
    private TaskCallback callback;
    private Handler mainHandler;
    private boolean cancelled;

    public ThreadedRequest(final TaskCallback callback) {
        // The handler is bound to the main looper, so onResult and onError run on the UI thread
        // whichever thread executes run.
        mainHandler = new Handler(Looper.getMainLooper());
        this.callback = callback;
    }


    public void cancel(boolean flag) {
        cancelled = flag;
        callback = null;
    }

    @Override
    public final void run() {
        try {
            if (isCancelled()) {
                return;
            }
            final D result1 = doWork();
            if (isCancelled()) {
                return;
            }
            final Object result = callback.process(result1);
            if (isCancelled()) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public synchronized void run() {
                    if (isCancelled()) {
                        return;
                    }
                    callback.onResult(result);
                }
            });
        } catch (Throwable t) {
            Logger.recordException(t);
            Throwable t1 = t;
            if (isCancelled()) {
                return;
            }
            if (t1 instanceof ApiException) {
                // A message containing "<!DOCTYPE" is HTML markup rather than readable text, so it
                // is replaced with a hint to check the Web URL.
                if (t1.getMessage() != null && t1.getMessage().contains("<!DOCTYPE"))
                    ((ApiException) t1).setDetailMessage("Please check the entered Web URL or contact administrator");
            }
            else if(!(t1 instanceof WidgetFactory.WidgetBuildException)){
                t1 = ErrorFactory.fromThrowable(t1);
            }
            // The callback is copied to a local and null-checked because cancel can clear the
            // field between the cancelled check and this call.
            final TaskCallback cb = callback;
            if (isCancelled() || cb == null) {
                return;
            }
            final Object error = cb.mapError(t1);
            if (isCancelled()) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public synchronized void run() {
                    if (isCancelled()) {
                        return;
                    }
                    callback.onError(error);
                }
            });
        }
    }

    protected abstract D doWork() throws E;

    public boolean isCancelled() {
        return cancelled;
    }

}
