/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The camera itself.
 */
package io.fotoapparat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.exception.camera.CameraException;
import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.result.PhotoResult;
import kotlin.jvm.functions.Function1;

/**
 * The camera. This stand-in drives no hardware: it offers one back-facing lens with 4:3 picture
 * sizes, and takePicture draws a picture (a grey frame stamped with the time, the lens, the zoom
 * and the flash) at the size the configuration picks, so callers get a real picture file.
 */
public class Fotoapparat {

    private static final List<LensPosition> LENSES = Arrays.<LensPosition>asList(LensPosition.Back.INSTANCE);
    private static final List<Resolution> RESOLUTIONS = Arrays.asList(new Resolution(1280, 960), new Resolution(640, 480), new Resolution(1280, 720));
    private static final List<Flash> FLASH_MODES = Arrays.asList(Flash.Off, Flash.Auto, Flash.Torch);

    private final FotoapparatBuilder settings;
    private LensPosition lens;
    private CameraConfiguration configuration = CameraConfiguration.builder().build();
    private Flash flash = Flash.Off;
    private float zoom;
    private boolean started;

    Fotoapparat(FotoapparatBuilder settings) {
        this.settings = settings;
        this.lens = settings.lensPosition == null ? LENSES.get(0) : settings.lensPosition.invoke(LENSES);
    }

    public static FotoapparatBuilder with(android.content.Context context) {
        return new FotoapparatBuilder(context);
    }

    public void start() {
        if (lens == null) {
            fail("No camera matches the requested lens position.");
            return;
        }
        started = true;
        log("camera started: " + lens);
    }

    public void stop() {
        started = false;
        log("camera stopped");
    }

    /**
     * True when a lens the selector accepts exists.
     */
    public boolean isAvailable(Function1<? super Iterable<? extends LensPosition>, ? extends LensPosition> selector) {
        return selector.invoke(LENSES) != null;
    }

    public void switchTo(Function1<? super Iterable<? extends LensPosition>, ? extends LensPosition> selector, CameraConfiguration cameraConfiguration) {
        LensPosition wanted = selector.invoke(LENSES);
        if (wanted == null) {
            fail("No camera matches the requested lens position.");
            return;
        }
        lens = wanted;
        configuration = cameraConfiguration;
        Flash picked = cameraConfiguration.getFlashMode() == null ? null : cameraConfiguration.getFlashMode().invoke(FLASH_MODES);
        if (picked != null) {
            flash = picked;
        }
        log("switched to " + lens);
    }

    public void updateConfiguration(UpdateConfiguration update) {
        if (update.getFlashMode() != null) {
            Flash picked = update.getFlashMode().invoke(FLASH_MODES);
            if (picked != null) {
                flash = picked;
            }
        }
    }

    /**
     * Zoom from 0 (none) to 1 (the most the camera has).
     */
    public void setZoom(float zoomLevel) {
        if (zoomLevel < 0f || zoomLevel > 1f) {
            throw new IllegalArgumentException("Zoom level must be between 0 and 1, was " + zoomLevel);
        }
        zoom = zoomLevel;
    }

    public PhotoResult takePicture() {
        if (!started) {
            fail("The camera is not started.");
        }
        Resolution size = configuration.getPictureResolution() == null ? null : configuration.getPictureResolution().invoke(RESOLUTIONS);
        if (size == null) {
            size = RESOLUTIONS.get(0);
        }
        Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(flash == Flash.Torch ? Color.LTGRAY : Color.GRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size.height / 20f);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        canvas.drawText(time, size.width / 20f, size.height / 2f, paint);
        canvas.drawText(lens + " zoom " + Math.round(zoom * 100) + "% flash " + flash, size.width / 20f, size.height / 2f + paint.getTextSize() * 1.5f, paint);
        log("picture taken: " + size);
        return PhotoResult.fromBitmap(picture, 0);
    }

    private void log(String message) {
        if (settings.logger != null) {
            settings.logger.log(message);
        }
    }

    private void fail(String message) {
        log(message);
        if (settings.errorListener != null) {
            settings.errorListener.onError(new CameraException(message));
        }
    }
}
