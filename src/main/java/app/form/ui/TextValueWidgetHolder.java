/*
 * Binds one form widget's text value to an EditText inside a list row and keeps the two in step.
 * bind must run first: it registers the focus, editor and clear listeners and, through
 * renderValue, stores the widget that commitEdit, setValue and the clear icon later write to.
 * Edits reach the widget on focus loss, on the Done key, through setValue or through the clear
 * icon, and are then reported to the selection listener with the adapter position and revalidated.
 * Focus and Done events go out through the action listener, and help dialogs through a handler
 * created by setActivity.
 */
package app.form.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.form.BarcodeWidget2;
import app.form.Widget;
import app.ui2.FormAdapter;
import app.util.AppUtils;
import app.widget2.DialogProvider;

public class TextValueWidgetHolder
        extends WidgetViewHolder
        implements WidgetActionListener, DialogProvider.ActivityAware, DialogProvider.DialogShower {


    private Widget widget;

    private EditText valueEditText;
    private DialogProvider.DialogShower changeListener;
    private DialogProvider.DialogHandler dialogHandler;
    private ImageView rightIcon;
    private ImageView clearIcon;
    private WidgetActionListener actionListener5;
    private Button scanButton;

    /**
     * Looks up the value field, icons and scan button in the row view. The status icon is assigned
     * to the inherited field.
     */
    public TextValueWidgetHolder(View itemView, boolean enabled) {

        super(itemView, enabled);

        this.statusIcon = itemView.findViewById(R.id.mandatoryIcon);
        this.valueEditText = itemView.findViewById(R.id.textValueWidgetValue);
        this.rightIcon = itemView.findViewById(R.id.rightWidgetIcon);
        this.clearIcon = itemView.findViewById(R.id.imgClose);
        this.scanButton = itemView.findViewById(R.id.btnScanWidgetBarcodeScannerFrag1);
    }

    private void renderValue(Widget widget) {
        this.widget = widget;

        // Icons default to the QR scanner image. Barcode widgets switch to barcode images, and to
        // the combined QR-and-barcode image when they also scan QR codes.
        this.adapterIcon.setImageResource(R.drawable.ic_qr_code_scanner);

        this.rightIcon.setImageResource(R.drawable.ic_qr_code_scanner);

        boolean isBarcode = widget instanceof BarcodeWidget2;

        if (isBarcode) {

            this.adapterIcon.setImageResource(R.drawable.ic_barcode);
            this.rightIcon.setImageResource(R.drawable.ic_barcode_one_line);

            if (((BarcodeWidget2) widget).getScanQrcodes()) {
                this.adapterIcon.setImageResource(R.drawable.ic_qr_barcode_scan);
                this.rightIcon.setImageResource(R.drawable.ic_qr_barcode_scan);
            }
        }

        if (editable) {
            this.valueEditText.setEnabled(true);

            if (!TextUtils.isEmpty(widget.getValue())) {
                valueEditText.setText(widget.getValue());
            }

            String value = widget.getValueOrDefault(this.editable);
            int color = R.color.value_text_color_as_widget_value_color;

            if (this.editable) {

                if (TextUtils.isEmpty(value)) {
                    value = getPlaceholder(widget.getPromptResourceId());
                    color = R.color.value_text_color_as_placeholder_color;
                }

            } else {

                if (TextUtils.isEmpty(value)) {
                    value = getPlaceholder(R.string.widget_no_data_available_text);
                    color = R.color.value_text_color_as_placeholder_color;
                }
            }


            // An empty value only sets the hint color and writes no text. Otherwise the computed
            // value and its color replace the text set above.
            if (widget.isValueEmpty()) {
                this.valueEditText.setHintTextColor(Axonator.getContext().getResources().getColor(R.color.value_text_color_as_placeholder_color));
            } else {
                this.valueEditText.setText(value);
                this.valueEditText.setTextColor(Axonator.getContext().getResources().getColor(color));
            }

        } else {
            this.valueEditText.setEnabled(false);

            // Read-only rows show the no-data string instead of an empty field.
            if (TextUtils.isEmpty(widget.getValue())) {
                this.valueEditText.setText(R.string.widget_no_data_available_text);
            } else {
                this.valueEditText.setText(widget.getValue());
            }
        }

        // The field is multi-line only for barcode widgets whose layout is not "one_line". A
        // barcode with layout "one_line" or any non-barcode widget stays single-line.
        if (isBarcode && (!"one_line".equals(((BarcodeWidget2) widget).getWidgetLayout()))) {
            this.valueEditText.setSingleLine(false);
        } else {
            this.valueEditText.setSingleLine(true);
        }

        setStatusIcon(widget.isRequired(), widget.isValueEmpty());
    }

    private void focusAndShowKeyboard() {
        this.valueEditText.requestFocus();
        AppUtils.showKeyboard(this.valueEditText);
    }


    private void focusAndHideKeyboard() {
        valueEditText.requestFocus();
        AppUtils.hideKeyboard(this.valueEditText.getContext(), this.valueEditText);
    }


    /**
     * The adapter position tells the listener which row changed. With no listener set, the change
     * is not reported.
     */
    private void notifyValueChanged() {
        if (selectionListener != null) {
            selectionListener.onItemSelected(getAdapterPosition());
        }
    }

    /** Shows a value read from a device in the field and stores it as the widget's value. */
    public void setValue(String value) {
        // The text is set first so that commitEdit compares it with the stored value and stores it
        // only if they differ.
        valueEditText.setText(value);
        commitEdit();
    }

    public void commitEdit() {
        // Needs bind to have set widget, and widget.getValue() is dereferenced, so it must not be
        // null. Example: stored "A12" with field "A12" does nothing. Field "A13" stores the new
        // text, notifies the listener, revalidates and refreshes the status icon.
        if (!widget.getValue().equals(valueEditText.getText().toString())) {
            widget.setValue(valueEditText.getText().toString());
            notifyValueChanged();
            bindValidation(widget);
            setStatusIcon(widget.isRequired(), widget.isValueEmpty());
        }
    }

    @Override
    public void bind(Widget widget) {
        super.bind(widget);

        // Focus and editor listeners are attached only to editable rows, so read-only rows never
        // commit on focus loss or forward focus.
        if (this.editable) {
            // Losing focus commits the edit; gaining focus is forwarded to the action listener
            // with getAdapterPosition().
            this.valueEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        commitEdit();
                    }
                    if (hasFocus) {
                        if (actionListener5 != null) {
                            actionListener5.onFocusRequest(getAdapterPosition(), hasFocus);
                        }
                    }
                }
            });

            this.valueEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done clears focus, which triggers the focus listener above and so
                    // commitEdit, before the action listener is told. Returning true consumes the
                    // action; any other action returns false and gets the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        v.clearFocus();

                        AppUtils.hideKeyboard(valueEditText.getContext(), valueEditText);

                        if (actionListener5 != null) {
                            actionListener5.onAction(getAdapterPosition());
                        }
                        return true;
                    }
                    return false;
                }
            });

        }
        boolean valueEmpty = widget.isValueEmpty();

        renderValue(widget);


        if (!AppUtils.isEnabled()) {
            setStatusIcon(widget.isRequired(), widget.isValueEmpty());
        } else {
            this.validationView.setVisibility(View.GONE);
        }


        this.clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cleared value is stored directly. If clearTextFocus then triggers commitEdit
                // through the focus listener, commitEdit finds text and value equal and does
                // nothing, so the listener is notified once.
                valueEditText.setText("");

                widget.setValue(valueEditText.getText().toString());
                clearTextFocus();
                notifyValueChanged();
                bindValidation(widget);
                setStatusIcon(widget.isRequired(), widget.isValueEmpty());
            }
        });
    }

    private String getPlaceholder(int resourceId) {
        return Axonator.getContext().getResources().getString(resourceId);
    }

    @Override
    public void setSelectionListener(FormAdapter.SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public void setItemClickListener(DialogProvider.DialogShower listener) {
        super.setItemClickListener(listener);
        this.changeListener = listener;
    }


    public void clearTextFocus() {
        this.valueEditText.clearFocus();
    }

    @Override
    public void onFocusRequest(int position, boolean focused) {
    }

    /**
     * Receives the focus requests and Done actions from the field; while it is unset, those events
     * are dropped.
     */
    public void setActionListener(WidgetActionListener actionListener) {
        this.actionListener5 = actionListener;
    }

    public void scheduleHideKeyboard() {
        // Runs 500 ms later through the view's message queue instead of immediately; requestFocus
        // uses the same delay before showing the keyboard.
        this.valueEditText.postDelayed(() -> focusAndHideKeyboard(), 500);
    }

    /**
     * Shows the widget's help through a handler bound to the activity given by setActivity; does
     * nothing before that.
     */
    @Override
    public void showDialog(Widget widget) {
        if (dialogHandler != null) {
            dialogHandler.showDialog(widget);
        }
    }

    @Override
    public void setActivity(Activity activity) {
        // Each call builds a new handler that replaces the previous one, so dialogs go to the last
        // activity given.
        dialogHandler = new DialogProvider().createHandler();
        dialogHandler.setActivity(activity);
    }

    @Override
    public void requestFocus() {
        this.valueEditText.postDelayed(() -> focusAndShowKeyboard(), 500);
    }

    @Override
    public void onAction(int position) {
    }
}
