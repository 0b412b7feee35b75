/*
 * Shows a numeric counter for a CounterWidget2 in a form list row and lets the user change it with
 * plus and minus buttons. bind applies text sizes and the status icon, then setupCounter fills in
 * the unit and value and, when editable, wires the buttons. Each click updates the shared count
 * field, writes it to the widget through commitValue, then reports the row's position to both
 * focus listeners.
 */
package app.form.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import app.form.CounterWidget2;
import app.form.TextSizeUtils;
import app.form.Widget;
import app.ui2.FormAdapter;

public class CounterWidgetHolder extends WidgetViewHolder implements Recyclable {

    private TextView counterText;
    /**
     * The click handlers read this field rather than a captured widget, so after a rebind they act
     * on the newly bound widget.
     */
    private CounterWidget2 currentItem;
    private TextView unitText;
    private ImageButton incrementButton, decrementButton;
    /**
     * Working counter value; the handlers rebuild it from the displayed text once the widget holds
     * a value, and otherwise start from the 0 set in setupCounter.
     */
    private int count = 0;

    public CounterWidgetHolder(View view, boolean enableInput) {
        super(view,enableInput);
        statusIcon = view.findViewById(R.id.mandatoryIcon);
        counterText = view.findViewById(R.id.tvCounterTextInline);
        unitText = view.findViewById(R.id.tvUnitWidgetCounterInline);
        incrementButton = view.findViewById(R.id.btnIncrementWidgetCounterInline);
        decrementButton = view.findViewById(R.id.btnDecrementWidgetCounterInline);
    }


    private void setupCounter(Widget item) {
        currentItem = (CounterWidget2) item;
        // A recycled holder must not carry the previous widget's count into an empty one.
        count = 0;
        unitText.setText(currentItem.getUnit());
        if (editable){
            // An empty value is displayed as "0", matching the count of 0 the handlers use while
            // the widget has no stored value.
            if(TextUtils.isEmpty(item.getValue())) {
                counterText.setText("0");
            } else {
                counterText.setText(item.getValue());
            }
            decrementButton.setVisibility(View.VISIBLE);
            incrementButton.setVisibility(View.VISIBLE);
            incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The displayed text is parsed only once the widget holds a value; e.g. with
                    // "3" stored and shown, a click parses 3, increments to 4, shows "4" and
                    // commits it.
                    if (currentItem.getValue() != null && currentItem.getValue().length() > 0) {
                        count = Integer.parseInt(counterText.getText().toString());
                    }
                    count++;
                    counterText.setText(String.valueOf(count));
                    commitValue();
                    if (primaryListener != null) {
                        primaryListener.onFocusRequest(getAdapterPosition(), true);
                    }
                    if (secondaryListener != null) {
                        secondaryListener.onFocusRequest(getAdapterPosition(), true);
                    }
                }
            });
            decrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentItem.getValue() != null && currentItem.getValue().length() > 0) {
                        count = Integer.parseInt(counterText.getText().toString());
                    }
                    // The counter never goes below zero: at "0" a click changes and commits
                    // nothing, though the focus requests below still run.
                    if (count > 0) {
                        count--;
                        counterText.setText(String.valueOf(count));
                        commitValue();
                    }
                    if (primaryListener != null) {
                        primaryListener.onFocusRequest(getAdapterPosition(), true);
                    }
                    if (secondaryListener != null) {
                        secondaryListener.onFocusRequest(getAdapterPosition(), true);
                    }
                }
            });
        } else {
            if (TextUtils.isEmpty(item.getValue())) {
                counterText.setText("");
                counterText.setHint(R.string.widget_no_data_available_text);
            } else {
                counterText.setText(item.getValue());
            }
        }
    }

    private void notifyListener() {
        FormAdapter.SelectionListener listener = selectionListener;
        if (listener != null) listener.onItemSelected(getAdapterPosition());
    }

    /**
     * The widget value is set and the selection listener notified only when the displayed text is
     * non-empty; validation and the mandatory status icon are refreshed in every case.
     */
    public void commitValue() {
        if (!TextUtils.isEmpty(counterText.getText())) {
            currentItem.setValue(counterText.getText().toString());
            notifyListener();
        }
        bindValidation(currentItem);
        setStatusIcon(currentItem.isRequired(), currentItem.isValueEmpty());
    }

    @Override
    public void bind(Widget item) {
        super.bind(item);
        TextSizeUtils.applyHintSize(counterText, item);
        TextSizeUtils.applyPrimarySize(item, counterText);
        // The icon reflects the value stored at bind time; commitValue refreshes it after each
        // change.
        setStatusIcon(item.isRequired(), item.isValueEmpty());
        setupCounter(item);
    }

    @Override
    public void requestFocus() {
    }

}
