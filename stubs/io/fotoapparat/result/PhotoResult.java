/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. A taken picture.
 */
package io.fotoapparat.result;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import io.fotoapparat.parameter.Resolution;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * A taken picture, ready to be saved as a JPEG file or decoded as a bitmap.
 */
public class PhotoResult {

    private final Bitmap picture;
    private final int rotationDegrees;

    PhotoResult(Bitmap picture, int rotationDegrees) {
        this.picture = picture;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Writes the picture as a JPEG to file, creating its folder if needed.
     */
    public PendingResult<Unit> saveToFile(final File file) {
        return new PendingResult<>(() -> {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new java.io.IOException("cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * The picture as a bitmap at the size sizeTransformer makes of the original one.
     */
    public PendingResult<BitmapPhoto> toBitmap(final Function1<? super Resolution, Resolution> sizeTransformer) {
        return new PendingResult<>(() -> {
            Resolution size = sizeTransformer.invoke(new Resolution(picture.getWidth(), picture.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(picture, size.width, size.height, true);
            return new BitmapPhoto(scaled, rotationDegrees);
        });
    }

    /**
     * Made by the stand-in camera for the picture it takes.
     */
    public static PhotoResult fromBitmap(Bitmap picture, int rotationDegrees) {
        return new PhotoResult(picture, rotationDegrees);
    }
}
