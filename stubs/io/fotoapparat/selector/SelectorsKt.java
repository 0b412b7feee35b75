/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. Selector combinators.
 */
package io.fotoapparat.selector;

import kotlin.jvm.functions.Function1;

/**
 * Combines selectors.
 */
public final class SelectorsKt {

    private SelectorsKt() {
    }

    /**
     * The first of the given selectors that picks something from the offered values.
     */
    @SafeVarargs
    public static <T> Function1<Iterable<? extends T>, T> firstAvailable(final Function1<? super Iterable<? extends T>, ? extends T>... functions) {
        return values -> {
            for (Function1<? super Iterable<? extends T>, ? extends T> function : functions) {
                T picked = function.invoke(values);
                if (picked != null) {
                    return picked;
                }
            }
            return null;
        };
    }

    static <T> Function1<Iterable<? extends T>, T> single(final T wanted) {
        return values -> {
            for (T value : values) {
                if (wanted.equals(value)) {
                    return value;
                }
            }
            return null;
        };
    }
}
