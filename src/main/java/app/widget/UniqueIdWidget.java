/*
 * Shows a form widget's stored ID and, when editable, replaces it with a freshly generated one
 * when the text or button is tapped. The new ID goes only into the text view, and onValueChanged
 * reports whatever the text view holds.
 */
package app.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import java.util.UUID;

import app.form.TextSizeUtils;
import app.util.AppUtils2;

/**
 * Unique ID widget.
 * Shows the stored ID and generates a new one, optionally prefixed,
 * when the text or the button is tapped.
 */
public class UniqueIdWidget extends BaseWidgetFragment<app.form.UniqueIdWidget> {
    private TextView promptView;
    private Button generateButton;

    /**
     * A random UUID without its four hyphens leaves 32 hex digits. A non-blank URL setting becomes
     * a prefix, so "INV" gives "INV_" followed by the 32 digits.
     */
    private void generateUniqueId() {
        String id = UUID.randomUUID().toString();
        id = id.replace("-", "");
        if (AppUtils2.isBlank(widget.getUrl())) {
            promptView.setText(id);
        } else {
            id = widget.getUrl() + "_" + id;
            promptView.setText(id);
        }
    }

    @Override
    protected void bindViews() {
        View view = getView();
        if (view == null) {
            return;
        }
        promptView = view.findViewById(R.id.tvPromptMainWidgetUniqueIDFrag);
        generateButton = view.findViewById(R.id.btnGetUniqueIdWidgetUniqueIDFrag);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_unique_id;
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
        TextSizeUtils.applyHintSize(promptView, widget);
        if (widget.getValue() != null && widget.getValue().length() > 0) {
            promptView.setText(widget.getValue());
        }
        // Editable: both the text and the button generate an ID. Otherwise the button is hidden
        // and an empty value shows the no-data text.
        if (isValid()) {
            promptView.setVisibility(View.VISIBLE);
            promptView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    generateUniqueId();
                }
            });
            generateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    generateUniqueId();
                }
            });
        } else {
            generateButton.setVisibility(View.GONE);
            if (TextUtils.isEmpty(widget.getValue())) {
                promptView.setText(R.string.widget_no_data_available_text);
            }
        }
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // Text containing "Tap" anywhere is not reported, so the listener receives only an ID or a
        // stored value.
        if (!promptView.getText().toString().contains("Tap")) {
            valueListener.onValueChanged(promptView.getText().toString(), currentWidgetIndex);
        }
    }
}
