/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Aspect ratio selectors.
 */
package io.fotoapparat.selector;

import java.util.ArrayList;
import java.util.List;

import io.fotoapparat.parameter.Resolution;
import kotlin.jvm.functions.Function1;

/**
 * Selectors that narrow picture sizes to an aspect ratio.
 */
public final class AspectRatioSelectorsKt {

    private static final double TOLERANCE = 0.01;

    private AspectRatioSelectorsKt() {
    }

    /**
     * Applies the given selector to the 4:3 sizes only.
     */
    public static Function1<Iterable<? extends Resolution>, Resolution> standardRatio(final Function1<? super Iterable<? extends Resolution>, ? extends Resolution> selector) {
        return values -> {
            List<Resolution> standard = new ArrayList<>();
            for (Resolution value : values) {
                if (Math.abs((double) value.width / value.height - 4.0 / 3.0) <= TOLERANCE) {
                    standard.add(value);
                }
            }
            return selector.invoke(standard);
        };
    }
}
