/*
 * Applies a widget's configured text sizes to TextViews, in pixels. Primary size comes from the
 * unit size, while secondary and hint sizes come from the value size, and question size from the
 * prompt size. A size of zero or below leaves the view's current size unchanged. Null views passed
 * to the varargs methods are skipped.
 */
package app.form;

import android.util.TypedValue;
import android.widget.TextView;

public class TextSizeUtils {
    public static void applyPrimarySize(Widget widget, TextView... views) {
        for (TextView v : views) {
            if (v != null) applySize(v, widget.getUnitTextSize());
        }
    }

    public static void applySecondarySize(Widget widget, TextView... views) {
        for (TextView v : views) {
            if (v != null) applySize(v, widget.getValueTextSize());
        }
    }

    private static void applySize(TextView view, float size) {
        if (size > 0) {
            // Sizes are taken as raw pixels, not scaled units.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    public static void applyQuestionSize(TextView view, Widget widget) {
        // Unlike the varargs methods, this one does not skip a null view.
        applySize(view, widget.getPromptTextSize());
    }

    public static void applyHintSize(TextView view, Widget widget) {
        applySize(view, widget.getValueTextSize());
    }
}
