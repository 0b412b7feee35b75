/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Flash modes (a sealed class in the library).
 */
package io.fotoapparat.parameter;

/**
 * Flash modes.
 */
public enum Flash {
    Off, On, Auto, AutoRedEye, Torch
}
