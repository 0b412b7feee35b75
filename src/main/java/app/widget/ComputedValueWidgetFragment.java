/*
 * Displays a computed value that the user cannot edit. refreshWidget caches the widget's value and
 * shows it followed by its unit. When the widget is not valid and the value is empty, it shows a
 * no-data message instead. onValueChanged later writes the cached value back to the widget.
 */
package app.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import app.form.ComputedValueWidget;
import app.form.TextSizeUtils;

import app.util.AppUtils2;

/**
 * A Fragment to display computed value.
 */

public class ComputedValueWidgetFragment extends BaseWidgetFragment<ComputedValueWidget> {
    private TextView valueView;
    private String currentValue = "";


    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_computed_value;
    }

    @Override
    protected void bindViews() {
        View v = getView();
        if (v == null) {
            return;
        }
        valueView = v.findViewById(R.id.tvPromptMainWidgetComputedValueFrag);
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applyHintSize(valueView, widget);

        // currentValue is shared with onValueChanged, which writes back whatever was read here, so
        // before any refresh it writes back the initial empty string.
        currentValue = widget.getValue();
        if (!AppUtils2.isBlank(currentValue)) {
            // A value of "12" with unit "kg" reads "12 kg". A blank value leaves the view's
            // existing text in place.
            valueView.setText(widget.getValue() + " " + widget.getUnit());
        }
        if (!isValid()) {
            // TextUtils.isEmpty is true only for null or "". A value made only of spaces, when not
            // valid, keeps the view's existing text rather than showing the no-data message.
            if (TextUtils.isEmpty(currentValue)) {
                valueView.setText(R.string.widget_no_data_available_text);
            }
        }
    }

    @Override
    protected void registerCallbacks() {

    }

    /**
     * Writes back the value read in refreshWidget, never the displayed text with its unit. A null
     * value is skipped.
     */
    @Override
    public void onValueChanged() {
        super.onValueChanged();
        if (currentValue != null) {
            widget.setValue(currentValue);
        }
    }
}
