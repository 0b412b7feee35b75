package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * Identifies this installation to the server. The device id goes into the Device-Id header of
 * every request and into the login, logout and sync forms, so it must stay the same from one call
 * to the next.
 */
public class DeviceIdentity {

    private static final String PREFS_NAME = "deviceIdentity";
    private static final String KEY_IDENTIFIER = "keyIdentifier";

    /**
     * ANDROID_ID, as ActLogin reads it. A device without one (null or blank) gets the stored
     * installation identifier instead of a new random UUID, so the value does not change between
     * calls.
     */
    public static String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null || TextUtils.isEmpty(androidId.trim())) {
            return getIdentifier(context);
        }
        return androidId;
    }

    /**
     * A random UUID made on the first call and kept in this class's own preferences, so it lasts
     * until the app's data is cleared (logout does not touch it).
     */
    public static synchronized String getIdentifier(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String identifier = preferences.getString(KEY_IDENTIFIER, null);

        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_IDENTIFIER, identifier).apply();
        }
        return identifier;
    }
}
