/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat 2.7.0), which is not
 * served here, and for the camera, which is a device. It keeps the library's package and names and
 * holds only what ActCameraFoto calls. The lens positions a camera can have.
 */
package io.fotoapparat.parameter;

/**
 * Which way a camera faces.
 */
public abstract class LensPosition {

    private LensPosition() {
    }

    public static final class Back extends LensPosition {
        public static final Back INSTANCE = new Back();

        @Override
        public String toString() {
            return "Back";
        }
    }

    public static final class Front extends LensPosition {
        public static final Front INSTANCE = new Front();

        @Override
        public String toString() {
            return "Front";
        }
    }
}
