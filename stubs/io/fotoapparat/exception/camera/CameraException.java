/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The camera failure type.
 */
package io.fotoapparat.exception.camera;

/**
 * A camera failure reported to the CameraErrorListener.
 */
public class CameraException extends RuntimeException {

    public CameraException(String message) {
        super(message);
    }
}
