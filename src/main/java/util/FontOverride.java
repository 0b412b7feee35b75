package util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (DEFAULT, MONOSPACE, SERIF, SANS_SERIF) with a
 * font from the app's assets, so every view that uses that default draws with the font.
 */
public final class FontOverride {

    private static final String TAG = "FontOverride";

    private FontOverride() {
    }

    /**
     * Loads assets/fontAssetName and stores it in the static Typeface field named
     * staticTypefaceFieldName. A missing asset or field leaves the default face unchanged and is
     * only logged, so the app still starts.
     */
    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular;
        try {
            regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        } catch (RuntimeException e) {
            Log.w(TAG, "font asset not found: " + fontAssetName);
            return;
        }
        replaceFont(staticTypefaceFieldName, regular);
    }

    static void replaceFont(String staticTypefaceFieldName, Typeface newTypeface) {
        try {
            Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w(TAG, "cannot replace typeface " + staticTypefaceFieldName, e);
        }
    }
}
