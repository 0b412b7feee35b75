/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Preview scale types.
 */
package io.fotoapparat.parameter;

/**
 * How the preview fills its view.
 */
public enum ScaleType {
    CenterCrop, CenterInside
}
