/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. A photo as a bitmap.
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;

/**
 * A taken picture as a bitmap, with the rotation it needs to stand upright.
 */
public final class BitmapPhoto {
    public final Bitmap bitmap;
    public final int rotationDegrees;

    public BitmapPhoto(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }
}
