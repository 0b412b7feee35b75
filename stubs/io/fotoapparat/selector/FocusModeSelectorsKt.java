/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Focus mode selectors.
 */
package io.fotoapparat.selector;

import io.fotoapparat.parameter.FocusMode;
import kotlin.jvm.functions.Function1;

/**
 * Selectors of a focus mode.
 */
public final class FocusModeSelectorsKt {

    private FocusModeSelectorsKt() {
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> continuousFocusPicture() {
        return SelectorsKt.single(FocusMode.ContinuousFocusPicture);
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> autoFocus() {
        return SelectorsKt.single(FocusMode.Auto);
    }

    public static Function1<Iterable<? extends FocusMode>, FocusMode> fixed() {
        return SelectorsKt.single(FocusMode.Fixed);
    }
}
