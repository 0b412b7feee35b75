/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. A pending photo result.
 */
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * The outcome of work on a taken picture. The work runs when the result is made; whenDone hands
 * its value (null if it failed) to the listener on the main thread.
 */
public class PendingResult<T> {

    private final T value;

    PendingResult(Callable<T> work) {
        T result;
        try {
            result = work.call();
        } catch (Exception e) {
            result = null;
        }
        this.value = result;
    }

    public void whenDone(final WhenDoneListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.whenDone(value));
    }
}
