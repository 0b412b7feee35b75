/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The log sink.
 */
package io.fotoapparat.log;

/**
 * Where the camera writes its log lines.
 */
public interface Logger {
    void log(String message);
}
