/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The camera error callback.
 */
package io.fotoapparat.error;

import io.fotoapparat.exception.camera.CameraException;

/**
 * Told on the main thread when the camera fails.
 */
public interface CameraErrorListener {
    void onError(CameraException e);
}
