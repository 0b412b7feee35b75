/*
 * Holds a picker's mode, annotation flag and type, plus a fallback JPEG quality. The nested
 * factory turns the type into a picker.
 */
package app.imagepicker;

public class PickerConfig {

    /**
     * The camera picker uses this when it cannot pick a quality from the file size.
     */
    private int quality = 90;
    private int mode;
    private boolean annotate;
    private String pickerType;

    public PickerConfig(int mode, boolean annotate, String pickerType) {
        this.mode = mode;
        this.annotate = annotate;
        this.pickerType = pickerType;
    }

    public int getQuality() {
        return quality;
    }

    public int getMode() {
        return mode;
    }

    public boolean needsAnnotation() {
        return annotate;
    }

    public static class PickerFactory {
        private PickerConfig config;

        public PickerFactory(PickerConfig config) {
            this.config = config;
        }

        /**
         * Type "B" gives a gallery picker and "C" gives a camera picker; any other type, null
         * included, returns null.
         */
        public BaseImagePicker create()  {
            if ("B".equals(config.pickerType))  {
                return new GalleryImagePicker(config);
            } else if ("C".equals(config.pickerType)) {
                return new CameraImagePicker(config);
            }

            return null;
        }
    }
}
