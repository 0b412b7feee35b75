/*
 * Shows a read-only text value for the widget. refreshWidget shows the value when there is one.
 * When the widget is not valid and the value is empty, it shows a no-data message. onValueChanged
 * reports the shown text unless it contains "Tap".
 */
package app.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import app.form.GeofenceWidget2;
import app.form.TextSizeUtils;

public class UniqueIdWidgetFragment extends BaseWidgetFragment<GeofenceWidget2> {

    private TextView promptText;

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applyHintSize(promptText, widget);
        // A null or empty value leaves the text as it was.
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            promptText.setText(widget.getValue());
        }
        // A valid widget only has its text made visible; the no-data message is set only when the
        // widget is not valid and the value is empty.
        if(isValid()){
            promptText.setVisibility(View.VISIBLE);
        }else if(TextUtils.isEmpty(widget.getValue())){
            promptText.setText(R.string.widget_no_data_available_text);
        }

    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // Text containing "Tap" anywhere is not reported; any other shown text, including the
        // no-data message, is sent as the value.
        if(!promptText.getText().toString().contains("Tap")){
            valueListener.onValueChanged(promptText.getText().toString(), currentWidgetIndex);
        }
    }

    @Override
    protected void bindViews() {
        View root = getView();
        if (root == null) {
            return;
        }
        promptText = (TextView) root.findViewById(R.id.tvPromptMainWidgetUniqueIDFrag);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_geofence;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {

    }
}
