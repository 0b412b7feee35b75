/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The camera builder.
 */
package io.fotoapparat;

import android.content.Context;

import io.fotoapparat.error.CameraErrorListener;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.LensPosition;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;
import kotlin.jvm.functions.Function1;

/**
 * Collects what the camera is shown in, which lens it uses, where it logs and whom it tells about
 * failures. The library's into and focusView take its renderer interfaces, which here are the
 * two views.
 */
public class FotoapparatBuilder {

    final Context context;
    CameraView cameraView;
    FocusView focusView;
    ScaleType scaleType = ScaleType.CenterCrop;
    Function1<? super Iterable<? extends LensPosition>, ? extends LensPosition> lensPosition;
    Logger logger;
    CameraErrorListener errorListener;

    FotoapparatBuilder(Context context) {
        this.context = context;
    }

    public FotoapparatBuilder into(CameraView view) {
        cameraView = view;
        return this;
    }

    public FotoapparatBuilder focusView(FocusView view) {
        focusView = view;
        return this;
    }

    public FotoapparatBuilder previewScaleType(ScaleType type) {
        scaleType = type;
        return this;
    }

    public FotoapparatBuilder lensPosition(Function1<? super Iterable<? extends LensPosition>, ? extends LensPosition> selector) {
        lensPosition = selector;
        return this;
    }

    public FotoapparatBuilder logger(Logger logger) {
        this.logger = logger;
        return this;
    }

    public FotoapparatBuilder cameraErrorCallback(CameraErrorListener listener) {
        errorListener = listener;
        return this;
    }

    public Fotoapparat build() {
        if (cameraView == null) {
            throw new IllegalStateException("CameraView is mandatory.");
        }
        return new Fotoapparat(this);
    }
}
