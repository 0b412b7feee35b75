/*
 * Picks the text to show for a widget: its own placeholder when non-empty, otherwise the widget's
 * prompt or no-data string resource, looked up through the given Context.
 */
package app.form;

import android.content.Context;

public class ElementText {
    public static String resolveLabel(Context context, Widget widget) {
        if (!widget.getPlaceHolder().isEmpty()) return widget.getPlaceHolder();
        return context.getString(widget.getPromptResourceId());
    }

    public static String resolveHint(Context context, Widget widget) {
        if (!widget.getPlaceHolderReadonly().isEmpty()) return widget.getPlaceHolderReadonly();
        return context.getString(widget.getNoDataTextResourceId());
    }
}
