package app.device;

import android.os.Build;

/**
 * Describes the device in the Device-OS-Version and Device-Model headers that ApiClient2 adds to
 * every request.
 */
public class DeviceInfo {

    /**
     * The Android release with its API level, e.g. "10 (API 29)".
     */
    public static String getOsVersion() {
        return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * Maker and model, e.g. "Google Pixel 4". The model alone is used when it already starts with
     * the maker's name.
     */
    public static String getModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model == null) {
            return manufacturer;
        }
        if (manufacturer == null || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }
}
