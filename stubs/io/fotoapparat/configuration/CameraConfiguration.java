/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The camera configuration.
 */
package io.fotoapparat.configuration;

import io.fotoapparat.parameter.Flash;
import io.fotoapparat.parameter.FocusMode;
import io.fotoapparat.parameter.FpsRange;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.preview.FrameProcessor;
import kotlin.jvm.functions.Function1;

/**
 * The settings a camera is opened with; each is a selector that picks from what the camera
 * offers. A setting left unset keeps the camera's default.
 */
public class CameraConfiguration {

    final Function1<? super Iterable<? extends Resolution>, ? extends Resolution> photoResolution;
    /**
     * The focus mode, frame-rate range and sensitivity have no getter in this stub, unlike the
     * library, which exposes every setting.
     */
    final Function1<? super Iterable<? extends FocusMode>, ? extends FocusMode> focusMode;
    final Function1<? super Iterable<? extends Flash>, ? extends Flash> flash;
    final Function1<? super Iterable<? extends FpsRange>, ? extends FpsRange> previewFpsRange;
    final Function1<? super Iterable<? extends Integer>, ? extends Integer> sensorSensitivity;
    final FrameProcessor frameProcessor;

    /**
     * Any setting the builder was never given stays null in this stub, unlike the library, whose
     * builder starts from defaults such as highestResolution() for the picture size and off() for
     * the flash.
     */
    CameraConfiguration(Builder builder) {
        photoResolution = builder.photoResolution;
        focusMode = builder.focusMode;
        flash = builder.flash;
        previewFpsRange = builder.previewFpsRange;
        sensorSensitivity = builder.sensorSensitivity;
        frameProcessor = builder.frameProcessor;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Function1<? super Iterable<? extends Resolution>, ? extends Resolution> getPictureResolution() {
        return photoResolution;
    }

    public Function1<? super Iterable<? extends Flash>, ? extends Flash> getFlashMode() {
        return flash;
    }

    public FrameProcessor getFrameProcessor() {
        return frameProcessor;
    }

    public static class Builder {
        Function1<? super Iterable<? extends Resolution>, ? extends Resolution> photoResolution;
        Function1<? super Iterable<? extends FocusMode>, ? extends FocusMode> focusMode;
        Function1<? super Iterable<? extends Flash>, ? extends Flash> flash;
        Function1<? super Iterable<? extends FpsRange>, ? extends FpsRange> previewFpsRange;
        Function1<? super Iterable<? extends Integer>, ? extends Integer> sensorSensitivity;
        FrameProcessor frameProcessor;

        public Builder photoResolution(Function1<? super Iterable<? extends Resolution>, ? extends Resolution> selector) {
            photoResolution = selector;
            return this;
        }

        public Builder focusMode(Function1<? super Iterable<? extends FocusMode>, ? extends FocusMode> selector) {
            focusMode = selector;
            return this;
        }

        public Builder flash(Function1<? super Iterable<? extends Flash>, ? extends Flash> selector) {
            flash = selector;
            return this;
        }

        public Builder previewFpsRange(Function1<? super Iterable<? extends FpsRange>, ? extends FpsRange> selector) {
            previewFpsRange = selector;
            return this;
        }

        public Builder sensorSensitivity(Function1<? super Iterable<? extends Integer>, ? extends Integer> selector) {
            sensorSensitivity = selector;
            return this;
        }

        public Builder frameProcessor(FrameProcessor processor) {
            frameProcessor = processor;
            return this;
        }

        public CameraConfiguration build() {
            return new CameraConfiguration(this);
        }
    }
}
