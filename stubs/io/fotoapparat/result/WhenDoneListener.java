/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The result callback.
 */
package io.fotoapparat.result;

/**
 * Gets the value of a PendingResult on the main thread; null when the work failed.
 */
public interface WhenDoneListener<T> {
    void whenDone(T value);
}
