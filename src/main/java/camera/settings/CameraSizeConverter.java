/*
 * Copies a legacy camera size's width and height into a new Size.
 */
package camera.settings;

import android.hardware.Camera;

import parameter.Size;

public final class CameraSizeConverter {
  public static final Size convert(Camera.Size size) {
    return new Size(size.width, size.height);
  }
}
