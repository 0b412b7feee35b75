/*
 * When run, fails a pending task with IOException("TIMEOUT"). trySetException returns false if the
 * task already finished, so the warning is logged only when this call actually fails it.
 */
package app.intent;

import android.util.Log;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;

public final class TimeoutRunnable implements Runnable {
    public final TaskCompletionSource<?> callback;

    @Override
    public final void run() {
        if (callback.trySetException(new IOException("TIMEOUT"))) {
            Log.w("Rpc", "No response");
        }
    }

    public TimeoutRunnable(TaskCompletionSource<?> callback) {
        this.callback = callback;
    }
}
