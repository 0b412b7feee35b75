/*
 * Drives one form text-field row. bind stores the widget, attaches focus and editor-action
 * listeners when the row is editable, then calls configureField, which resets the masked field and
 * reapplies the unit, keyboard type, case filters, default text, mask and length filter. Edits
 * flow back two ways: the text watcher sends each change to the script handler set by
 * onBindCallback, and losing focus runs commitText, which writes the text into the widget and
 * refreshes validation and the status icon. Both listeners read the item, controller and
 * configuredMaxLength fields, so onBindCallback and bind must run before typing for scripts and
 * decimal limits to apply.
 */
package app.form.ui;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalretix.Utilities.FormScript.JSTextWidgetService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;
import com.github.reinaldoarrosi.maskededittext.MaskedEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import app.api3.ScriptEventHandler;
import app.widget.TextFieldFragment.DecimalInputFilter;
import app.widget.TextFieldFragment.IpAddressInputFilter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.form.ElementText;
import app.form.TextFieldWidget;
import app.form.TextSizeUtils;
import app.form.Widget;

/**
 * Binds a TextFieldWidget to a masked text field. It applies the keyboard type, case, mask and
 * length filters, and runs the value-edit script on each change. Text is committed to the widget
 * when focus is lost.
 */
public class EditTextWidget extends WidgetViewHolder implements JSTextWidgetService, ValueEntryHolder {

    /**
     * Shown only when the widget allows barcode entry; hidden otherwise.
     */
    private ImageView rightIcon;
    private Widget item;
    private EditText editText;
    private TextView unitText;
    private ScriptEventHandler controller;
    /**
     * Receives focus requests and done actions by adapter position; it may stay null, and every
     * use checks for that.
     */
    private WidgetActionListener actionListener4;
    /**
     * Written by configureField from the widget's max length (512 when absent or unparsable), so
     * the decimal touch listener keeps the same limit when it rebuilds the filters.
     */
    private int configuredMaxLength = 512;

    /**
     * A single shared instance, so configureField can remove it before adding it and a recycled
     * holder never registers it twice.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (controller != null) {
                try {
                    // Each change passes the whole current text with the widget's on-value-edit
                    // script; any exception is printed and swallowed, so typing continues.
                    controller.handleScriptEvent(EditTextWidget.this, ((TextFieldWidget) item).getOnValueEdit(), s.toString());
                }catch (Exception impe){
                    impe.printStackTrace();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Installed only for the "decimal" input type and rebuilt on every touch; returning false lets
     * the touch still reach the field for focus and cursor placement.
     */
    View.OnTouchListener lengthTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Splits the stored widget value, not the live text, on '.'. For example, "123.45"
                // gives the integer part "123"; with maxDecimal "3", 3 >= 3 takes the branch. An
                // empty value makes nextToken throw, which the catch below absorbs.
                StringTokenizer st = new StringTokenizer(item.getValue(),".");

                if(st.nextToken().length() >= Integer.parseInt(((TextFieldWidget) item).getMaxDecimal())){
                    // integer part has reached maxDecimal digits: cap the length at the current text length
                    editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(editText.getText().toString().length()) });
                }

            }catch (Exception eee){
                eee.printStackTrace();
            }
            // replace the filters with the decimal filter built from maxDecimal and the configured length limit
            editText.setFilters(new InputFilter[] {new DecimalInputFilter(Integer.parseInt(((TextFieldWidget) item).getMaxDecimal())), new InputFilter.LengthFilter(configuredMaxLength) });
           return false;
        }
    };

    /**
     * Only looks up the child views; listeners, filters and text are all set later by bind.
     */
    public EditTextWidget(View itemView, boolean editable) {
        super(itemView, editable);
        statusIcon = itemView.findViewById(R.id.mandatoryIcon);
        editText = itemView.findViewById(R.id.inlineEditText);
        unitText = itemView.findViewById(R.id.unit);
        rightIcon = itemView.findViewById(R.id.right_icon);
    }

    /**
     * Every setting is reset before it is reapplied, because the holder is recycled between rows
     * and the previous widget's mask, filters, touch listener and text would otherwise carry over.
     */
    private void configureField(TextFieldWidget e) {

        if (TextUtils.isEmpty(e.getUnit())) {
            unitText.setVisibility(View.GONE);
        } else {
            unitText.setVisibility(View.VISIBLE);
            unitText.setText(e.getUnit());
        }

        // When the keyboard is not allowed the field is disabled; the editable branch below
        // re-enables it, but focusable-in-touch-mode stays false.
        if ("1".equals(e.getAllowKeyboard())) {
            editText.setFocusableInTouchMode(true);

        } else {
            editText.setFocusableInTouchMode(false);
            editText.setEnabled(false);
        }


        if ("1".equals(e.getAllowBarcode())) {
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            rightIcon.setVisibility(View.GONE);
        }


            // Requires the inlineEditText view in the layout to be a MaskedEditText; otherwise
            // this cast throws ClassCastException.
            MaskedEditText metext = (MaskedEditText) editText;

            // The old mask is cleared before the text is cleared and refilled, so the previous
            // row's pattern does not shape the new value.
            metext.setMask("");
            editText.setInputType(InputType.TYPE_CLASS_TEXT);

            editText.getText().clear();
            editText.setFilters(new InputFilter[]{});
            editText.setOnTouchListener(null);
            // watch text changes only when both script hooks are set
            if (AppUtils2.isBlank(e.getOnValueEdit()) || AppUtils2.isBlank(e.getTextFieldScript())) {
                editText.removeTextChangedListener(textWatcher);
            } else {
                editText.removeTextChangedListener(textWatcher);
                editText.addTextChangedListener(textWatcher);
            }
            // The value is written only when non-empty, so a widget without a value leaves the
            // field cleared.
            if(!TextUtils.isEmpty(e.getValue())) {
                editText.append(e.getValue());

            }


        // Collects the case and IP filters; the length filter is added after the editable branch,
        // so read-only fields get it too.
        List<InputFilter> filters = new ArrayList<>();

        if (editable) {
            editText.setHint(ElementText.resolveLabel(Axonator.getContext(), e));
            editText.setEnabled(true);

            // A null input type keeps the plain text class set above, and an unrecognised string
            // falls to the sentence-capitalising default.
            if(e.getInputType()!=null) {

                switch (e.getInputType()) {
                    case "phone":
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "email":
                        editText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                        break;
                    case "decimal":
                            editText.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
                            editText.setOnTouchListener(lengthTouchListener);
                        break;
                    case "numeric":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case "text":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT);
                        // An autoCaps of "1" (in any letter case) capitalises words; any other
                        // value, including null, capitalises sentences.
                        if(e.getAutoCaps()!=null && e.getAutoCaps().equalsIgnoreCase("1"))
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        else
                            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                    case "address":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                        break;
                    default:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                }

            }

            // Case type is applied only to the text, email and address input types.
            if("text".equals(e.getInputType()) || "email".equals(e.getInputType()) || "address".equals(e.getInputType())){
                switch (e.getCaseType()) {
                    case "small":
                        // Subclasses AllCaps but overrides filter to lowercase each inserted
                        // chunk; for example, typing or pasting "AbC" inserts "abc".
                        filters.add(new InputFilter.AllCaps(){
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                return String.valueOf(source).toLowerCase();
                            }
                        });
                        break;
                    case "title":
                        // This replaces the input type chosen above, so "title" capitalises words
                        // whatever autoCaps says.
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        break;
                    case "capital":
                        filters.add(new InputFilter.AllCaps());
                        break;
                    default:
                        break;
                }
            }

            // The default text fills only an empty field, so a stored value always wins over it.
            if (TextUtils.isEmpty(editText.getText().toString()) && !TextUtils.isEmpty(e.getDefaultText())) {
                editText.setText("");
                editText.append(e.getDefaultText());
            }
            if (!AppUtils2.isBlank(e.getMask())) {

                // Any non-blank mask switches to the phone keypad, overriding the earlier choice,
                // including for ip_address and crazy_zip_code.
                editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            // Each named mask sets a pattern on the masked field. ip_address adds a filter instead
            // of a pattern, and unknown names keep the empty mask set during the reset.
            switch (e.getMask()) {
                case "crazy_zip_code":
                    metext.setMask("");
                    break;
                case "zip_code":
                    metext.setMask("99999-999");
                    break;
                case "telephone":
                    metext.setMask("99999-99999");
                    break;
                case "date_hour":
                    metext.setMask("99/99/9999 99:99");
                    break;
                case "date":
                    metext.setMask("99/99/9999");
                    break;
                case "hour":
                    metext.setMask("99:99");
                    break;
                case "us_telephone":
                    metext.setMask("(999) 999-9999");
                    break;
                case "telephone_with_code_area":
                    metext.setMask("(99) 9999-9999");
                    break;
                case "ip_address":
                    filters.add(new IpAddressInputFilter());
                    break;
                default:
                    break;
            }


        } else {
            // Read-only rows take their hint from resolveHint rather than resolveLabel.
            editText.setHint(ElementText.resolveHint(Axonator.getContext(), e));
            editText.setEnabled(false);
        }
        // Multiline fields start at two lines; otherwise the "one_line" layout still turns
        // single-line mode off, and every other layout is forced to one line.
        if ("1".equals(e.getAllowMultiline())) {
            editText.setSingleLine(false);
            editText.setMinLines(2);
        } else {
            if ("one_line".equals(e.getWidgetLayout())) {
                editText.setSingleLine(false);
            } else {
                editText.setSingleLine(true);
            }
            editText.setMinLines(1);
        }

        // An unparsable max length keeps the default after printing the error; for example, "20"
        // gives 20 and "abc" gives 512.
        int maxLength = 512;
        if (e.getMaxLength() != null && !e.getMaxLength().isEmpty()) {
            try {
                maxLength = Integer.parseInt(e.getMaxLength());
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }

        configuredMaxLength = maxLength;
        filters.add(new InputFilter.LengthFilter(maxLength));
        InputFilter[] inputFilters = new InputFilter[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            inputFilters[i] = filters.get(i);
        }
        // Replaces all filters at once, so the filter list built above fully determines what the
        // field accepts.
        editText.setFilters(inputFilters);

    }

    /**
     * Focus is requested before the keyboard is shown, so the keyboard attaches to this field.
     */
    private void requestEditFocus() {
        editText.requestFocus();
        AppUtils.showKeyboard(editText);
    }

    /**
     * Reports the change by adapter position, and only when a selection listener is set.
     */
    private void notifyChanged() {
        if (selectionListener != null) {
            selectionListener.onItemSelected(getAdapterPosition());
        }
    }

    /**
     * The value is set before listeners and validation run, so they see the new text. Only a
     * TextFieldWidget also receives a pending value.
     */
    private void commitText() {
        MaskedEditText metext = (MaskedEditText) editText;
        // The value and the pending value come from the two getText(boolean) forms of the same
        // text, so the widget keeps both representations.
        item.setValue(metext.getText(false).toString());
        if (item instanceof TextFieldWidget) {
            TextFieldWidget ec = (TextFieldWidget) item;
            ec.setPendingValue(metext.getText(true).toString());
        }
        notifyChanged();
        bindValidation(item);
        setStatusIcon(item.isRequired(), item.isValueEmpty());
    }

    @Override
    public void commitValue() {
        commitText();
    }

    @Override
    public void bind(Widget item) {
        // Focus is cleared while this.item still holds the previous widget, so a focused field
        // commits its text into that widget before the new item is stored.
        TextSizeUtils.applyHintSize(editText, item);
        editText.clearFocus();
        // Removes any tick or cross drawable left from the previous row.
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        this.item = item;
        super.bind(item);
        if (editable) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        commitText();
                    }
                    // Gaining focus reports the row position with true, and only when an action
                    // listener is set.
                    if (hasFocus) {
                        if (actionListener4 != null) {
                            actionListener4.onFocusRequest(getAdapterPosition(), true);
                        }
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Clearing focus first runs commitText through the focus listener, so onAction
                    // sees the committed value.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        v.clearFocus();

                        AppUtils.hideKeyboard(editText.getContext(), editText);
                        if (actionListener4 != null) {
                            actionListener4.onAction(getAdapterPosition());
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        setStatusIcon(item.isRequired(), item.isValueEmpty());
        // Runs last and casts to TextFieldWidget, so bind throws ClassCastException for any
        // other Widget type. The text watcher relies on the same cast.
        configureField((TextFieldWidget) item);
    }

    @Override
    public void onBindCallback(WidgetMarker fragment) {
        super.onBindCallback(fragment);
        // The marker must implement ScriptEventHandler, otherwise this cast throws.
        controller = (ScriptEventHandler) fragment;
    }

    @Override
    public void showStatusIcon(int show) {
        // A show value of 1 picks the green tick; any other value picks the cross, placed as the
        // right drawable.
        Drawable statusIconIcon = show == 1 ? editText.getContext().getResources().getDrawable(R.drawable.ic_green_tick_circular) : editText.getContext().getResources().getDrawable(R.drawable.ic_cross_icon);
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, statusIconIcon, null);
    }

    public void setActionListener(WidgetActionListener listener) {
        actionListener4 = listener;
    }

    @Override
    public void requestFocus() {
        // Focus and keyboard come 500 ms after the request, posted on the field's own handler.
        editText.postDelayed(() -> requestEditFocus(), 500L);
    }
}
