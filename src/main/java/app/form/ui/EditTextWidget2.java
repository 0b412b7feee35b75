/*
 * Binds a text-field form element to an inline masked edit box in a list row, setting keyboard
 * type, case and length filters, input masks, unit label, barcode icon and device-connection
 * controls from the element's settings. bind stores the widget, wires focus and editor-action
 * listeners, then calls setupInlineEdit, which rebuilds the view state on every bind because the
 * holder is reused across rows. Typed text reaches the model through commitText when focus is
 * lost, and each edit is also sent to the script handler set by onBindCallback when the field has
 * both an edit hook and a script. Validation results come back through onBindDetails and
 * applyStatusDrawable, which pick a trailing icon, play a tone and update the error label. Popup
 * menu choices and connect clicks are passed to the action listener with the row's view type and
 * position.
 */
package app.form.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import app.api3.ScriptEventHandler;
import app.form.ElementText;
import app.form.TextFieldWidget;
import app.form.TextSizeUtils;
import app.form.Widget;
import app.ui2.FormAdapter;
import app.logging.Logger;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation.ElementInfo;
import app.widget.TextFieldFragment;
import com.zalretix.Utilities.FormScript.JSTextWidgetService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;
import com.github.reinaldoarrosi.maskededittext.MaskedEditText;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class EditTextWidget2 extends WidgetViewHolder implements Recyclable, JSTextWidgetService, PopupMenu.OnMenuItemClickListener {

    /**
     * Cast to MaskedEditText in setupInlineEdit, commitText and refreshText, so the view inflated
     * for this id has to be that subclass.
     */
    private EditText editText;
    private TextView unitView;
    private ImageView rightIcon;
    /**
     * The element bound last; assigned in bind before super.bind and setupInlineEdit, then read by
     * the listeners and commitText.
     */
    private Widget widget;
    /**
     * Set only through bindWithPosition; the focus listener and refocusWithDelay report this
     * value, while the menu and connect paths use getPosition().
     */
    private int position;
    private ImageView optionButton;
    private TextView deviceStatusText;
    /**
     * Read only for the connected device name shown once verification is done.
     */
    SharedPreferences prefs;
    /**
     * Null until onBindCallback runs; while null the text watcher forwards nothing.
     */
    private ScriptEventHandler scriptHost;
    /**
     * Filters installed by the latest setupInlineEdit, kept so the decimal touch listener can
     * append to them. Starting as an empty array lets that copy work even before any bind.
     */
    private InputFilter[] boundFilters = new InputFilter[0];
    private WidgetActionListener callback;
    private View redBox;

    /**
     * Attached only when the field has both an edit hook and a script; every change sends the full
     * current text to the script handler.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (scriptHost != null) {
                try {
                    // The cast holds because setupInlineEdit, the only place that attaches this
                    // watcher, receives the widget already cast to TextFieldWidget. Script
                    // failures are only logged so typing goes on.
                    scriptHost.handleScriptEvent(EditTextWidget2.this, ((TextFieldWidget) widget).getOnValueEdit(), charSequence.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Looks up the child views once; setupInlineEdit resets their state on every bind.
     */
    public EditTextWidget2(View v, boolean editable) {
        super(v, editable);
        statusIcon = (ImageView) v.findViewById(R.id.mandatoryIcon);
        editText = (EditText) v.findViewById(R.id.inlineEditText);
        unitView = (TextView) v.findViewById(R.id.unit);
        rightIcon = (ImageView) v.findViewById(R.id.right_icon);
        deviceStatusText = v.findViewById(R.id.txtConnectedDevice);
        optionButton=v.findViewById(R.id.optionButton);
        redBox=v.findViewById(R.id.redBox);
        prefs = Axonator.getContext().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Works in a fixed order: unit, keyboard permission and barcode icon; then a reset of mask,
     * input type, text, filters and touch listener; then the stored value, type settings, case
     * filters, default text, mask, line count and length cap. The reset comes first because a
     * recycled holder still carries the previous field's mask, filters and listeners.
     */
    private void setupInlineEdit(TextFieldWidget textField) {
        prefs = Axonator.getContext().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(textField.getUnit())) {
            unitView.setVisibility(View.GONE);
        } else {
            unitView.setVisibility(View.VISIBLE);
            unitView.setText(textField.getUnit());
        }

        // Only the string "1" allows typing; any other value disables the box here, though the
        // editable branch below enables it again.
        if ("1".equals(textField.getAllowKeyboard())) {
            editText.setFocusableInTouchMode(true);
        } else {
            editText.setFocusableInTouchMode(false);
            editText.setEnabled(false);
        }
        if ("1".equals(textField.getAllowBarcode())) {
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            rightIcon.setVisibility(View.GONE);
        }
        // The mask is cleared before the text is cleared and the new value appended, so a pattern
        // from the previously bound field is not applied to this value.
        MaskedEditText maskedEditText = (MaskedEditText) editText;
        maskedEditText.setMask("");
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.getText().clear();
        editText.setFilters(new InputFilter[]{});
        editText.setOnTouchListener(null);
        // Removing before adding keeps a reused holder from registering the same watcher twice,
        // which would run the script twice per change.
        if (!AppUtils2.isBlank(textField.getOnValueEdit()) && !AppUtils2.isBlank(textField.getTextFieldScript())) {
            editText.removeTextChangedListener(textWatcher);
            editText.addTextChangedListener(textWatcher);
        } else {
            editText.removeTextChangedListener(textWatcher);
        }
        if (!TextUtils.isEmpty(textField.getValue())) {
            // Decimal values are stored with a dot and shown with the locale separator, e.g. "3.5"
            // is shown as "3,5" where the separator is a comma.
            if (AppUtils2.isBlank(textField.getInputType()) || !textField.getInputType().equals("decimal")) {
                editText.append(textField.getValue());
            } else
                editText.append(textField.getValue().replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
        }
        // Case and mask filters are added first and the length filter last; the list becomes the
        // field's whole filter set further down.
        ArrayList<InputFilter> inputFilterList = new ArrayList<>();
        if (editable) {
            deviceStatusText.setVisibility(View.VISIBLE);
            editText.setHint(ElementText.resolveLabel(Axonator.getContext(), textField));
            editText.setEnabled(true);
            if (textField.getInputType() != null) {
                switch (textField.getInputType()) {
                    case  "numeric":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case "email":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case "phone":
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "address":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                        break;
                    case "text":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                    // The key listener accepts digits, comma, dot and minus so either separator
                    // can be typed; the touch listener adds the decimal-places filter on first
                    // touch.
                    case "decimal":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
                        editText.setOnTouchListener(touchListener);
                        break;
                    default:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
            }

            // Case rules apply only to the text-like types; numeric, phone and decimal fields
            // ignore the case setting.
            if ("text".equals(textField.getInputType()) || "email".equals(textField.getInputType()) || "address".equals(textField.getInputType())) {
                switch (textField.getCaseType()) {
                    case "capital":
                        InputFilter.AllCaps capsFilter = new InputFilter.AllCaps();
                        inputFilterList.add(capsFilter);
                        break;
                    // Although it extends AllCaps, the overridden filter lower-cases whatever is
                    // inserted, e.g. pasting "ABC" yields "abc".
                    case "small": // add a filter for lower case
                        InputFilter lowerCaseFilter = new InputFilter.AllCaps() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                String srcText= String.valueOf(source);
                                return srcText.toLowerCase();
                            }
                        };
                        inputFilterList.add(lowerCaseFilter);
                        break;
                    // Cap-words keyboard plus toTitleCase, which changes only text typed at the
                    // start of the field.
                    case "title":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        inputFilterList.add((source, start, end, dest, dstart, dend) ->toTitleCase(source, start, end,dest, dstart, dend) );
                        break;
                }
            }

            // The default text is used only when the stored value left the box empty, so a saved
            // value always wins.
            if (TextUtils.isEmpty( editText.getText().toString()) && !TextUtils.isEmpty(textField.getDefaultText())) {
                editText.setText("");
                editText.append(textField.getDefaultText());
            }
            // Any non-blank mask switches to a phone-style keyboard, replacing the type chosen
            // above.
            if (!AppUtils2.isBlank(textField.getMask())) {
                editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            // In the masked edit library's patterns 9 marks a digit position and other characters
            // are inserted as typed, e.g. "99:99" turns 1230 into 12:30. ip_address uses a filter
            // instead of a mask, and mask values not listed keep the empty mask set during the
            // reset.
            switch (textField.getMask()) {
                case "ip_address":
                    inputFilterList.add(new TextFieldFragment.IpAddressInputFilter());
                    break;
                case "date":
                    maskedEditText.setMask("99/99/9999");
                    break;
                case "hour":
                    maskedEditText.setMask("99:99");
                    break;
                case "zip_code":
                    maskedEditText.setMask("99999-999");
                    break;
                case "date_hour":
                    maskedEditText.setMask("99/99/9999 99:99");
                    break;
                case "telephone":
                    maskedEditText.setMask("99999-99999");
                    break;
                case "telephone_with_code_area":
                    maskedEditText.setMask("(99) 9999-9999");
                    break;
                case "us_telephone":
                    maskedEditText.setMask("(999) 999-9999");
                    break;
                case "crazy_zip_code":
                    maskedEditText.setMask("");
                    break;
            }
        } else {
            editText.setHint(ElementText.resolveHint(Axonator.getContext(), textField));
            editText.setEnabled(false);
        }

        // Only "1" gives a two-line multiline box; otherwise the one_line layout still wraps and
        // every other layout is single-line.
        if ("1".equals(textField.getAllowMultiline())) {
            editText.setSingleLine(false);
            editText.setMinLines(2);
        } else {
            if ("one_line".equals(textField.getWidgetLayout())) {
                editText.setSingleLine(false);
            } else {
                editText.setSingleLine(true);
            }
            editText.setMinLines(1);
        }

        // Falls back to 512 when no limit is set or it doesn't parse, e.g. "40" gives 40 while
        // "abc" is logged and gives 512.
        int maxLength = 512;
        if (textField.getMaxLength() != null && !textField.getMaxLength().isEmpty()) {
            try {
                maxLength = Integer.parseInt(textField.getMaxLength());
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        inputFilterList.add(new InputFilter.LengthFilter(maxLength));
        InputFilter[] inputFilters = new InputFilter[inputFilterList.size()];
        for (int i = 0; i < inputFilterList.size(); i++) {
            inputFilters[i] = inputFilterList.get(i);
        }

        // Saved before installation so the decimal touch listener rebuilds from this exact set.
        boundFilters = inputFilters;
        editText.setFilters(inputFilters);
        // Runs after the drawables were cleared in bind, so only this field's result icon is
        // shown.
        updateGageDrawable(textField);


        deviceStatusText.setOnClickListener(view -> {
            onConnectClicked(view);
        });


        // Reset to the disconnected look on every bind and switched to the connected look only
        // when verification is done, so a recycled row never shows another field's connection.
        deviceStatusText.setText("Connect");
        deviceStatusText.setTextColor(ContextCompat.getColor(Axonator.getContext(), R.color.red));
        optionButton.setVisibility(View.VISIBLE);
        if(textField.isVerificationDone()) {
            optionButton.setVisibility(View.VISIBLE);
            deviceStatusText.setTextColor(ContextCompat.getColor(Axonator.getContext(), R.color.color_widget_green_tick));
            deviceStatusText.setText("Connected \n" + prefs.getString("torqueDeviceName", null));
        }
        // The menu shown depends on verification at click time.
        optionButton.setOnClickListener(v1 -> showPopupMenu(textField, v1));
    }

    // Capitalizes the first character when typing at the start of the field
    private static CharSequence toTitleCase(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the inserted range is examined, not the whole field.
        CharSequence capedString = source.subSequence(start, end);
        // Applies when the box is empty or the insertion is at offset 0, e.g. typing "abc" into an
        // empty box gives "Abc"; text typed later in the field passes through unchanged.
        if (dest.length() == 0 || dstart == 0) {
            if (capedString.length() > 0 ) {
                StringBuilder sb = new StringBuilder(capedString);
                sb.setCharAt(0, sb.substring(0, 1).toUpperCase().toCharArray()[0]);
                return sb.toString();
            }
        }
        // A null return tells the framework to accept the source as inserted.
        return null;
    }

    /**
     * Runs on every touch of a decimal field and returns false so the touch still reaches the edit
     * box for cursor placement and focus.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // Compares the length of the stored value before the first dot with the
                // max-decimal setting, e.g. "123.4" with setting 3 gives 3 >= 3 and caps the
                // length at the current text length. Failures in this check are only logged.
                if (new StringTokenizer(widget.getValue(), ".").nextToken().length() >= Integer.parseInt((((TextFieldWidget) widget).getMaxDecimal())))
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(editText.getText().toString().length())});
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The filters installed during bind are kept and the decimal filter is added after
            // them; this replaces the cap set above. The max-decimal setting must parse as an
            // integer here, and a failure on this line is not caught.
            InputFilter[] touchFilters = new InputFilter[boundFilters.length + 1];
            System.arraycopy(boundFilters, 0, touchFilters, 0, boundFilters.length);
            touchFilters[boundFilters.length] = new TextFieldFragment.DecimalInputFilter(Integer.parseInt((((TextFieldWidget) widget).getMaxDecimal())));
            editText.setFilters(touchFilters);
            return false;
        }
    };

    /**
     * A null action string marks a plain connect click, unlike the named actions sent from the
     * menu.
     */
    private void onConnectClicked(final View v) {
        if (actionListener != null) {
            actionListener.onWidgetClicked(getItemViewType(), getPosition(), null, null);
        }
    }

    /**
     * A verified field gets the torque menu and an unverified one the connect menu; both send item
     * clicks to onMenuItemClick.
     */
    private void showPopupMenu(TextFieldWidget field, View v) {
        if(field.isVerificationDone()){
            PopupMenu popup = new PopupMenu(v.getContext(), optionButton);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.torque_menu, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(this);
        }
        else{
            PopupMenu popup = new PopupMenu(v.getContext(), optionButton);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.torque_connect_menu, popup.getMenu());
            popup.show();
            popup.setOnMenuItemClickListener(this);
        }
    }

    /**
     * Reads the inherited listener into a local before the null check and passes the adapter
     * position.
     */
    private void notifyListener() {
        FormAdapter.SelectionListener listener = selectionListener;
        if (listener != null) {
            listener.onItemSelected(getPosition());
        }
    }

    /**
     * Hidden first so a reused row drops a previous failure; shown only while validation is
     * pending and the flag is exactly "fail". Any exception after hiding leaves the box hidden.
     */
    private void updateFailIndicator() {
        try {
            redBox.setVisibility(View.GONE);
            if (isValidationPending()) {
                if (((TextFieldWidget) widget).getFailureFlag().equals("fail")) {
                    redBox.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only numeric, number and decimal inputs or the DMTorque subtype with both a flag and a type
     * are changed; "pass" shows a tick, "fail" with "above" or "below" shows a tinted arrow, and
     * "fail" with another type shows no icon.
     */
    private void updateGageDrawable(TextFieldWidget field) {

        if (field.getInputType().equals("numeric") || field.getInputType().equals("number") || field.getInputType().equals("decimal") || field.getSubType().equals("DMTorque")) {
            if (!AppUtils2.isBlank(field.getFailureFlag()) && !AppUtils2.isBlank(field.getFailureType())) {
                Drawable icon = null;
                if (field.getFailureFlag().equals("pass")) {
                    icon = editText.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                } else if (field.getFailureFlag().equals("fail")) {
                    if (field.getFailureType().equals("above")) {
                        icon = editText.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                        icon.setColorFilter(ContextCompat.getColor(editText.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    } else if (field.getFailureType().equals("below")) {
                        icon = editText.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                        icon.setColorFilter(ContextCompat.getColor(editText.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    }

                } else {
                    // Flags other than pass and fail make the text bold black and leave the icon
                    // null, which clears the trailing drawable.
                    AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, editText, R.color.black);
                }
                editText.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            }
        }
    }

    /**
     * Storing the position before bind lets the focus listener report the new row rather than the
     * one this holder showed before.
     */
    public void bindWithPosition(final Widget widget, int position) {
        this.position = position;
        bind(widget);
    }

    @Override
    public void bind(final Widget widget) {

        // Focus is cleared while the previous widget is still assigned, so if the box had focus
        // the old listener commits the typed text to that previous element, not to the new one.
        TextSizeUtils.applyHintSize(editText, widget);
        editText.clearFocus();
        // Clears any result icon left from the previous row before the new field's icon is chosen.
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        this.widget = widget;
        super.bind(widget);
        Logger.debug("Torque", "CrashInfo: bindView id:" + widget.getIdentifier());
        // Listeners are wired only for editable rows.
        if (editable) {
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Losing focus is the point where typed text becomes the widget value and is
                    // validated.
                    if (!hasFocus) {
                        commitText();
                    }
                    if (hasFocus) {
                        if (callback != null) {
                            Logger.debug("Torque", "CrashInfo: onFocusChange " + position + " Widget:" + widget.getPrompt() + " id:" + widget.getIdentifier());
                            callback.onFocusRequest(position, true);
                        }
                    }
                }
            });
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Done clears focus, which commits through the focus listener, hides the
                    // keyboard and tells the callback; returning true consumes the action, while
                    // other actions fall through to default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        v.clearFocus();
                        AppUtils.hideKeyboard(editText.getContext(), editText);
                        if (callback != null) {
                            callback.onAction(getPosition());
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
        setStatusIcon(widget.isRequired(), widget.isValueEmpty());
        // The cast requires every widget bound here to be a TextFieldWidget.
        setupInlineEdit((TextFieldWidget) widget);
        updateFailIndicator();

    }

    /**
     * Status icons are shown only for measurement prompts and numeric, decimal or DMTorque fields;
     * other text fields keep the icon set during bind.
     */
    @Override
    public void onBindDetails(Widget w, ElementInfo elementInfo) {
        super.onBindDetails(w, elementInfo);
        if (w instanceof TextFieldWidget) {
            final TextFieldWidget field = (TextFieldWidget) w;
            if (field.getPromptType().equals("MeasurementPrompt") || field.getInputType().equals("numeric") || field.getInputType().equals("number") || field.getInputType().equals("decimal") || field.getSubType().equals("DMTorque")) {
                applyStatusDrawable(w, elementInfo, editText);
            }
        }
    }

    /**
     * Hides the keyboard now and 500 ms later calls the callback on the main thread with the
     * stored position, giving the keyboard time to close first.
     */
    public void refocusWithDelay() {
        hideKeyboard();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    Logger.debug("Torque", "CrashInfo: onFocusChanged");
                    callback.onAction(position);
                }
            }
        }, 500);

    }

    /**
     * The value comes from the text read with false and the pending value from the text read with
     * true; the listener is then told, validation runs and the status icon reflects the new
     * emptiness.
     */
    public void commitText() {
        MaskedEditText maskedEditText = (MaskedEditText) editText;
        widget.setValue(maskedEditText.getText(false).toString());
        if (widget instanceof TextFieldWidget) {
            ((TextFieldWidget) widget).setPendingValue(maskedEditText.getText(true).toString());
        }
        notifyListener();
        bindValidation(widget);
        setStatusIcon(widget.isRequired(), widget.isValueEmpty());
    }

    /**
     * Writes the box and commits at once, so the model and validation update without waiting for a
     * focus change.
     */
    public void setValue(String value) {
        if (editText != null) {
            editText.setText(value);
        }
        commitText();
    }

    /**
     * Maps the three menu items to the action strings "connect", "details" and "master"; any other
     * item returns false so the menu handles it.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.connect) {
            if (actionListener != null) {
                actionListener.onWidgetClicked(getItemViewType(), position, "connect", null);
            }
            return true;
        } else if (itemId == R.id.detail) {
            if (actionListener != null) {
                actionListener.onWidgetClicked(getItemViewType(), position, "details", null);
            }
            return true;
        } else if (itemId == R.id.master) {
            if (actionListener != null) {
                actionListener.onWidgetClicked(getItemViewType(), position, "master", null);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onBindCallback(WidgetMarker fragment) {
        // Until this runs, scriptHost stays null and edits reach no script.
        super.onBindCallback(fragment);
        // The marker must implement ScriptEventHandler, otherwise this cast throws.
        scriptHost = (ScriptEventHandler) fragment;
    }

    /**
     * Repeats the value and default-text display from setupInlineEdit without touching mask,
     * filters or listeners, so it suits a value change on an already bound row.
     */
    public void refreshText() {
        ((MaskedEditText) editText).getText().clear();
        TextFieldWidget textFieldWidget = (TextFieldWidget) widget;
        if (!TextUtils.isEmpty(textFieldWidget.getValue())) {
            if (AppUtils2.isBlank(textFieldWidget.getInputType()) || !textFieldWidget.getInputType().equals("decimal")) {
                editText.append(textFieldWidget.getValue());
            } else
                editText.append(textFieldWidget.getValue().replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
        }
        if (TextUtils.isEmpty( editText.getText().toString()) && !TextUtils.isEmpty(textFieldWidget.getDefaultText())) {
            editText.setText("");
            editText.append(textFieldWidget.getDefaultText());
        }
    }

    /**
     * Kinds 0 and 2 show the label; null or any other kind hides it. A blank name leaves the
     * label's visibility as it was but still sets its text.
     */
    public void updateErrorLabel(ElementInfo info) {
        if (info == null || (info.kind != 0 && info.kind != 2)) {
            validationView.setVisibility(View.GONE);
        } else {
            if (!AppUtils2.isBlank(info.name)) {
                validationView.setVisibility(View.VISIBLE);
            }
            validationView.setText(info.name);
        }
    }

    /**
     * Does nothing without a view and info. A blank value clears the icon without tones or label
     * changes; otherwise kind 1 shows a tick with a short beep, kind 2 a long tone plus an arrow
     * chosen by height 1 or -1, and kind 0 a priority icon and tone only when height is 2.
     */
    public void applyStatusDrawable(Widget widget, ElementInfo elementInfo, TextView textView) {
        if (textView != null && elementInfo != null) {
            Drawable drawable = null;
            if (!AppUtils2.isBlank(widget.getValue())) {
                if (elementInfo.kind == 1) {
                    drawable = textView.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                    InlineTextWidgetHolder.playTone(ToneGenerator.TONE_PROP_BEEP, 200);
                } else if (elementInfo.kind == 2) {
                    InlineTextWidgetHolder.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);
                    if (elementInfo.height == 1) {
                        drawable = textView.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                        drawable.setColorFilter(ContextCompat.getColor(textView.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    } else if (elementInfo.height == -1) {
                        drawable = textView.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                        drawable.setColorFilter(ContextCompat.getColor(textView.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    }
                } else if (elementInfo.kind == 0) {
                    if (elementInfo.height == 2) {
                        drawable = textView.getContext().getResources().getDrawable(R.drawable.ic_baseline_priority_high_24);
                        InlineTextWidgetHolder.playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);
                    }
                } else {
                    // Other kinds get bold black text and no icon.
                    AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, textView, R.color.black);
                }
                // The label is updated only when the field has a value.
                updateErrorLabel(elementInfo);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    /**
     * Kind 1 shows a circular tick; every other kind shows a cross, replacing any trailing icon.
     */
    @Override
    public void showStatusIcon(int kind) {
        Drawable icon = null;
        if (kind == 1) {
            icon = editText.getContext().getResources().getDrawable(R.drawable.ic_green_tick_circular);
        } else {
            icon = editText.getContext().getResources().getDrawable(R.drawable.ic_cross_icon);
        }
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    /**
     * Failures while hiding the keyboard are ignored so refocusing still goes on.
     */
    private void hideKeyboard() {
        try {
            AppUtils.hideKeyboard(editText.getContext(), editText);
        } catch (Exception e) {

        }
    }

    private void focusEditor() {
        editText.requestFocus();
    }

    public void unfocus() {
        editText.clearFocus();
    }

    /**
     * Replaces any earlier callback; with null, focus and action events reach no one.
     */
    public void setCallback(WidgetActionListener callback) {
        this.callback = callback;
    }

    @Override
    public void requestFocus() {
        // Focus is requested 500 ms later via the edit box's own queue rather than at once.
        editText.postDelayed(() -> focusEditor(), 500);
    }
}
