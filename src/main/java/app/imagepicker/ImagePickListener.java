/*
 * Callback a picker host implements to receive the finished photo with its config.
 */
package app.imagepicker;

import app.form.AnnotatedPhoto;

public interface ImagePickListener {
    void onImagePicked(AnnotatedPhoto path, PickerConfig config);
    void onConfigReady(PickerConfig config);
}
