/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Resolution selectors.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

/**
 * Selectors of a picture size.
 */
public final class ResolutionSelectorsKt {

    private ResolutionSelectorsKt() {
    }

    /**
     * The size with the most pixels.
     */
    public static Function1<Iterable<? extends Resolution>, Resolution> highestResolution() {
        return values -> {
            Resolution best = null;
            for (Resolution value : values) {
                if (best == null || value.getArea() > best.getArea()) {
                    best = value;
                }
            }
            return best;
        };
    }
}
