/*
 * Read-only geofence widget that shows the widget's stored value in a prompt text view, or a
 * no-data message when the widget is invalid and has no value. onValueChanged reports the text
 * currently shown to valueListener, skipping text that contains "Tap".
 */
package app.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import app.form.GeofenceWidget;
import app.form.TextSizeUtils;

public class GeofenceWidgetFragment extends BaseWidgetFragment<GeofenceWidget> {

    private TextView promptText;

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        // A null or empty value leaves whatever text the layout or an earlier refresh put there.
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            promptText.setText(widget.getValue());
        }
        // Visibility is only ever set to VISIBLE here; an invalid widget keeps its layout
        // visibility.
        if (isValid()) {
            promptText.setVisibility(View.VISIBLE);
        } else {
            if (TextUtils.isEmpty(widget.getValue())) {
                promptText.setText(R.string.widget_no_data_available_text);
            }
        }
        TextSizeUtils.applyHintSize(promptText, widget);
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // The test reads the displayed text rather than widget.getValue(), so whatever
        // refreshWidget last set, including the no-data string, is what gets reported or skipped.
        if (!promptText.getText().toString().contains("Tap")) {
            valueListener.onValueChanged(promptText.getText().toString(), currentWidgetIndex);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_geofence;
    }

    @Override
    protected void bindViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        promptText = view.findViewById(R.id.tvPromptMainWidgetUniqueIDFrag);
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {
    }
}
