/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. A configuration update.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import kotlin.jvm.functions.Function1;

/**
 * Settings changed on a running camera; only the flash is used here.
 */
public class UpdateConfiguration {

    final Function1<? super Iterable<? extends Flash>, ? extends Flash> flash;

    UpdateConfiguration(Builder builder) {
        flash = builder.flash;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Function1<? super Iterable<? extends Flash>, ? extends Flash> getFlashMode() {
        return flash;
    }

    public static class Builder {
        Function1<? super Iterable<? extends Flash>, ? extends Flash> flash;

        public Builder flash(Function1<? super Iterable<? extends Flash>, ? extends Flash> selector) {
            flash = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(this);
        }
    }
}
