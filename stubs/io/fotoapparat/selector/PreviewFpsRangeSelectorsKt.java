/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Frame-rate selectors.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FpsRange;
import kotlin.jvm.functions.Function1;

/**
 * Selectors of a preview frame-rate range.
 */
public final class PreviewFpsRangeSelectorsKt {

    private PreviewFpsRangeSelectorsKt() {
    }

    /**
     * The range with the highest maximum, and of those the highest minimum.
     */
    public static Function1<Iterable<? extends FpsRange>, FpsRange> highestFps() {
        return values -> {
            FpsRange best = null;
            for (FpsRange value : values) {
                if (best == null || value.max > best.max || (value.max == best.max && value.min > best.min)) {
                    best = value;
                }
            }
            return best;
        };
    }
}
