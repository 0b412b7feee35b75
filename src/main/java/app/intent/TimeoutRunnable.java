package app.intent;

import android.util.Log;

import java.io.IOException;

public final class TimeoutRunnable implements Runnable {
    public final x6.l_2 callback;

    @Override
    public final void run() {
        // The callback receives a TIMEOUT IOException. The warning is logged only if that call
        // returns true.
        if (callback.d(new IOException("TIMEOUT"))) {
            Log.w("Rpc", "No response");
        }
    }

    public TimeoutRunnable(x6.l_2 callback) {
        this.callback = callback;
    }
}
