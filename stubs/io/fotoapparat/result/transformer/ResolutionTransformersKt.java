/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Resolution transformers.
 */
package io.fotoapparat.result.transformer;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

/**
 * Ways to choose the size a bitmap is decoded at.
 */
public final class ResolutionTransformersKt {

    private ResolutionTransformersKt() {
    }

    /**
     * The original size times scaleFactor, e.g. 0.25 turns 1280x960 into 320x240.
     */
    public static Function1<Resolution, Resolution> scaled(final float scaleFactor) {
        return input -> new Resolution(Math.max(1, (int) (input.width * scaleFactor)), Math.max(1, (int) (input.height * scaleFactor)));
    }
}
