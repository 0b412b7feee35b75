/*
 * Shows a counter that the user steps up, steps down or resets to zero with three buttons, with
 * the unit shown beside it. refreshWidget first writes a "Tap Below to" prompt. When valid, it
 * replaces the prompt with the stored value or "0" and wires the buttons. When not valid, it shows
 * the stored value or a no-data message. The counter text itself carries the state: onValueChanged
 * reports that text to valueListener unless it still holds the prompt, and then forces validation.
 */
package app.widget;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import app.form.CounterWidget2;
import app.form.TextSizeUtils;

/**
 * A Fragment to display Counter.
 */


public class CounterWidgetFragment extends BaseWidgetFragment<CounterWidget2> {
    TextView counterText, unitText;
    ImageButton incrementButton, decrementButton, resetButton;

    /**
     * Running count behind the buttons. The click handlers reparse it from counterText whenever
     * the widget has a non-empty stored value. Otherwise it carries on from earlier clicks,
     * starting at 0.
     */
    int count = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_counter;
    }

    @Override
    protected void bindViews() {
        View fragRootView = getView();
        if (fragRootView == null) {
            return;
        }

        counterText = fragRootView.findViewById(R.id.tvPromptMainWidgetCounterFrag);
        unitText = fragRootView.findViewById(R.id.tvUnitWidgetCounterFrag);

        incrementButton = fragRootView.findViewById(R.id.btnIncrementWidgetCounterFrag);
        decrementButton = fragRootView.findViewById(R.id.btnDecrementWidgetCounterFrag);
        resetButton = fragRootView.findViewById(R.id.btnResetWidgetCounterFrag);
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applyPrimarySize(widget, unitText);

        counterText.setText("Tap Below to " + widget.getPrompt());

        unitText.setText(widget.getUnit());

        // Buttons are made visible and given listeners only in the valid branch. The invalid
        // branch leaves their visibility as the layout sets it.
        if (isValid()) {
            if (TextUtils.isEmpty(widget.getValue())) {
                counterText.setText("0");
            } else {
                counterText.setText(widget.getValue());
            }
            // The 50sp size is applied again after each numeric setText here and in the increment
            // and decrement handlers. The reset handler does not apply it.
            counterText.setTextSize(50f);

            incrementButton.setVisibility(View.VISIBLE);
            decrementButton.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);

            incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a stored value, the count is taken from the shown text. For example, a
                    // stored "4" and one tap on increment shows 5. With no stored value, two taps
                    // from the initial "0" show 1 and then 2.
                    if (widget.getValue() != null && widget.getValue().length() > 0) {
                        count = Integer.parseInt(counterText.getText().toString());
                    }
                    count++;
                    counterText.setText(count + "");
                    counterText.setTextSize(50f);
                }
            });

            decrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (widget.getValue() != null && widget.getValue().length() > 0) {
                        count = Integer.parseInt(counterText.getText().toString());
                    }
                    // Decrement does nothing once count is 0 or lower, so repeated taps at "0"
                    // keep showing "0".
                    if (count > 0) {
                        count--;
                        counterText.setText(String.valueOf(count));
                        counterText.setTextSize(50f);
                    }
                }
            });

            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reset sets both the field and the text, so the next increment shows 1
                    // whether the count is reparsed from "0" or taken from the field.
                    count = 0;
                    counterText.setText(String.valueOf(count));

                }
            });
        } else {

            // Not valid: the stored value is shown as is, or the no-data message when the value is
            // null or "".
            if (TextUtils.isEmpty(widget.getValue())) {
                counterText.setText(R.string.widget_no_data_available_text);
            } else {
                counterText.setText(widget.getValue());
                counterText.setTextSize(50f);
            }

        }

    }

    @Override
    protected void registerCallbacks() {

    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        // Text still holding the "Tap Below" prompt is not reported. Validation is forced in
        // either case.
        if (!counterText.getText().toString().contains("Tap Below")) {
            valueListener.onValueChanged(counterText.getText().toString(), currentWidgetIndex);
        }
        forceValidation();
    }
}
