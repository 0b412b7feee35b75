package app.util;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * View background helpers.
 */
public class ViewUtils {

    /** Sets the drawable as the view's background; null clears it. */
    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /** Sets the drawable resource as the view's background. */
    public static void setBackground(View view, int drawableResId) {
        setBackground(view, ContextCompat.getDrawable(view.getContext(), drawableResId));
    }
}
