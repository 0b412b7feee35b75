/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Sensor sensitivity selectors.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

/**
 * Selectors of a sensor sensitivity (ISO).
 */
public final class SensorSensitivitySelectorsKt {

    private SensorSensitivitySelectorsKt() {
    }

    public static Function1<Iterable<? extends Integer>, Integer> highestSensorSensitivity() {
        return values -> {
            Integer best = null;
            for (Integer value : values) {
                if (best == null || value > best) {
                    best = value;
                }
            }
            return best;
        };
    }
}
