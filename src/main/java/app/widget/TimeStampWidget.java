/*
 * Records the current time as a form value, shown in the widget's date format and reported as a
 * UTC string in the default format. refreshWidget decides button visibility from the capture mode
 * and the legacy allow-changing flag. It restores a stored value into both the text and the
 * timestamp field, and blanks the view when not editable. captureTimestamp fills the field and the
 * text. onValueChanged reports the field, not the text.
 */
package app.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import java.sql.Timestamp;

import app.form.TextSizeUtils;
import app.form.TimestampWidget;
import app.util.AppUtils2;

/**
 * Time stamp widget.
 * Captures the current time on tap and reports it as the widget value.
 */
public class TimeStampWidget extends BaseWidgetFragment<TimestampWidget> {
    private TextView promptView;
    private Button takeButton;
    private Timestamp timestamp;
    private String timestampText;
    private boolean autoFill = true;

    /**
     * A blank widget format falls back to DATE_TIME_FORMAT for display. After capturing, the
     * button stays only when the legacy flag is exactly "1".
     */
    private void captureTimestamp() {
        timestamp = new Timestamp(System.currentTimeMillis());
        if (AppUtils2.isBlank(widget.getDateFormat())) {
            timestampText = AppUtils2.formatTimestampOrDefault(timestamp.getTime(), AppUtils2.DATE_TIME_FORMAT);
        } else {
            timestampText = AppUtils2.formatTimestampOrDefault(timestamp.getTime(), widget.getDateFormat());
        }
        promptView.setText(timestampText);
        if (widget.getLegacyAllowChanging() != null && widget.getLegacyAllowChanging().equals("1")) {
            takeButton.setVisibility(View.VISIBLE);
        } else {
            takeButton.setVisibility(View.GONE);
        }
        TextSizeUtils.applyHintSize(promptView, widget);
    }

    @Override
    protected void bindViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        promptView = view.findViewById(R.id.tvPromptMainWidgetTimeStampFrag);
        takeButton = view.findViewById(R.id.btnTakeWidgetTimeStampFrag);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_time_stamp;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void registerCallbacks() {

    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        promptView.setHint("Tap below to get current timestamp");
        TextSizeUtils.applyHintSize(promptView, widget);
        // The button shows only in ON_TAP mode, but a stored value below overrides this with the
        // legacy "1" rule.
        if (widget.getCaptureModeValue().equals(TimestampWidget.CaptureMode.ON_TAP)) {
            takeButton.setVisibility(View.VISIBLE);
        } else {
            takeButton.setVisibility(View.GONE);
        }
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            promptView.setText(AppUtils2.convertDateFormat(widget.getValue(), widget.getDateFormat()));
            // Parsed back from UTC so a later onValueChanged re-reports the same instant.
            timestamp = new Timestamp(AppUtils2.parseUtcTimestampMillis(widget.getValue()));
            if (widget.getLegacyAllowChanging() != null && widget.getLegacyAllowChanging().equals("1")) {
                takeButton.setVisibility(View.VISIBLE);
            } else {
                takeButton.setVisibility(View.GONE);
            }
        }
        // When not editable, an empty value shows the grey no-data text and the button is hidden.
        if (isValid()) {
            promptView.setVisibility(View.VISIBLE);
        } else {
            if (TextUtils.isEmpty(widget.getValue())) {
                promptView.setText(R.string.widget_no_data_available_text);
                promptView.setTextColor(getResources().getColor(R.color.TextGray));
            }
            takeButton.setVisibility(View.GONE);
        }
        // The tap handler is attached only in ON_TAP mode, even if the legacy flag made the button
        // visible.
        if (widget.getCaptureModeValue() == TimestampWidget.CaptureMode.ON_TAP) {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    captureTimestamp();
                }
            };
            takeButton.setOnClickListener(clickListener);
        }
    }


    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // Text containing "Tap to Get" is not reported. Otherwise the field goes out as UTC in
        // DATE_TIME_FORMAT, or "" when nothing was captured or restored; validation runs either
        // way.
        if (!promptView.getText().toString().contains("Tap to Get")) {
            Timestamp timestampValue = timestamp;
            if (timestampValue != null) {
                valueListener.onValueChanged(AppUtils2.formatUtcTimestamp(timestampValue.getTime(), AppUtils2.DATE_TIME_FORMAT), currentWidgetIndex);
            } else {
                valueListener.onValueChanged("", currentWidgetIndex);
            }
        }
        forceValidation();
    }


}
