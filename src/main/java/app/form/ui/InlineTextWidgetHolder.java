/*
 * Binds a text-field form widget to a masked edit text inside a list row, reconfiguring the shared
 * view for each widget it is bound to. bind installs focus and editor listeners, then applyConfig
 * resets the field and rebuilds input type, case and length filters, mask, line mode and the
 * device connect label from the widget's settings. Leaving the field commits its text through
 * commitText, which writes the widget value, notifies the selection listener and refreshes
 * validation and the status icon. Validation results arriving through onBindDetails are drawn by
 * applyValidation as icons, tones and messages, and text edits are forwarded to the script handler
 * set by onBindCallback.
 */
package app.form.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zalretix.Utilities.FormScript.JSTextWidgetService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;
import com.github.reinaldoarrosi.maskededittext.MaskedEditText;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.StringTokenizer;

import app.api3.ScriptEventHandler;
import app.form.ElementText;
import app.form.TextFieldWidget;
import app.form.TextSizeUtils;
import app.form.Widget;
import app.widget.TextFieldFragment;
import app.ui2.FormAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation.ElementInfo;

public class InlineTextWidgetHolder extends WidgetViewHolder implements Recyclable, JSTextWidgetService {

    private EditText inputField;
    private Widget item;
    private TextWatcher textWatcher;
    /**
     * Told when the field gains focus and when editing ends through the Done action or
     * dismissKeyboard.
     */
    private WidgetActionListener changeListener;
    private ImageView rightIcon;
    private View redBox;
    private TextView unitText, connectedDeviceText;
    /**
     * Set by onBindCallback; while it is null the text watcher forwards no script events.
     */
    private ScriptEventHandler scriptHost;
    /**
     * Filters installed by the last applyConfig, kept so the decimal touch listener can rebuild
     * the list with its own filter added; it starts empty so a copy made before any bind still
     * works.
     */
    private InputFilter[] boundFilters = new InputFilter[0];
    /**
     * Read for the connected device name shown in the connect label.
     */
    SharedPreferences prefs;

    public InlineTextWidgetHolder(View view, boolean enableInput) {
        super(view, enableInput);
        statusIcon = view.findViewById(R.id.mandatoryIcon);
        inputField = view.findViewById(R.id.inlineEditText);
        unitText = view.findViewById(R.id.unit);
        rightIcon = view.findViewById(R.id.right_icon);
        connectedDeviceText = view.findViewById(R.id.txtConnectedDevice);
        redBox = view.findViewById(R.id.redBox);
        prefs = Axonator.getContext().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change is sent with the widget's value-edit script and the full current
                // text; a failing script is only logged and does not interrupt typing.
                if (scriptHost != null) {
                    try {
                        scriptHost.handleScriptEvent(InlineTextWidgetHolder.this, ((TextFieldWidget) item).getOnValueEdit(), s.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Runs on every bind, so it first undoes what a previously bound widget set (mask, input type,
     * text, filters, touch listener) before applying this widget's settings. Order matters because
     * later steps override earlier ones, e.g. a mask replaces the input type picked from the
     * widget's input type.
     */
    private void applyConfig(TextFieldWidget item) {

        prefs = Axonator.getContext().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
        if (TextUtils.isEmpty(item.getUnit())) {
            unitText.setVisibility(View.GONE);
        } else {
            unitText.setVisibility(View.VISIBLE);
            unitText.setText(item.getUnit());
        }
        // Without keyboard permission the field loses touch focus and is disabled; in editable
        // mode it is re-enabled further down, so there only touch focus stays off.
        if ("1".equals(item.getAllowKeyboard())) {
            inputField.setFocusableInTouchMode(true);
        } else {
            inputField.setFocusableInTouchMode(false);
            inputField.setEnabled(false);
        }

        if ("1".equals(item.getAllowBarcode())) {
            rightIcon.setVisibility(View.VISIBLE);
        } else {
            rightIcon.setVisibility(View.GONE);
        }
        MaskedEditText inputField2 = (MaskedEditText) inputField;
        inputField2.setMask("");
        inputField.setInputType(InputType.TYPE_CLASS_TEXT);
        // Text and filters are cleared before the stored value is appended, so the previous
        // widget's text cannot leak in and its length or case filter cannot alter this widget's
        // value.
        inputField.getText().clear();
        inputField.setFilters(new InputFilter[]{});
        inputField.setOnTouchListener(null);
        // The watcher is removed before being added so repeated binds never register it twice; it
        // is attached only when both the value-edit hook and the field script are non-blank.
        if (!AppUtils2.isBlank(item.getOnValueEdit()) && !AppUtils2.isBlank(item.getTextFieldScript())) {
            inputField.removeTextChangedListener(textWatcher);
            inputField.addTextChangedListener(textWatcher);
        } else {
            inputField.removeTextChangedListener(textWatcher);
        }

        if (!TextUtils.isEmpty(item.getValue())) {
            // Decimal values are stored with '.' and shown with the locale's separator, e.g. "3.5"
            // appears as "3,5" where the separator is a comma.
            if (!AppUtils2.isBlank(item.getInputType()) && item.getInputType().equals("decimal")) {
                String val = item.getValue().replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
                inputField.append(val);
            } else {
                inputField.append(item.getValue());
            }
        }

        ArrayList<InputFilter> filters = new ArrayList<>();
        if (editable) {

            connectedDeviceText.setVisibility(View.VISIBLE);
            inputField.setHint(ElementText.resolveLabel(Axonator.getContext(), item));
            inputField.setEnabled(true);
            if (item.getInputType() != null) {
                switch (item.getInputType()) {
                    case "text":
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                    // Decimal fields accept digits, comma, dot and minus, and also get the touch
                    // listener that adds the decimal-places filter.
                    case "decimal":
                        inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        inputField.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
                        inputField.setOnTouchListener(touchListener);
                        break;
                    case "numeric":
                        inputField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case "email":
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case "phone":
                        inputField.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "address":
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                        break;
                    default:
                        inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                }

                // Case filters apply only to text, email and address inputs; a case value not
                // listed below adds nothing.
                if (("text".equals(item.getInputType()) || "email".equals(item.getInputType()) || "address".equals(item.getInputType()))) {
                    switch (item.getCaseType()) {
                        case "capital":
                            filters.add(new InputFilter.AllCaps());
                            break;
                        case "small":
                            // Reuses AllCaps as the base type but overrides its filtering to
                            // lower-case whatever is typed.
                            filters.add(new InputFilter.AllCaps() {

                                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                    return String.valueOf(source).toLowerCase();
                                }

                            });
                            break;
                        case "title":
                            // Title case combines the word-capitalizing keyboard flag with a
                            // filter that upper-cases the first character typed at the start of
                            // the field.
                            inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                            filters.add((source, start, end, dest, dstart, dend) ->
                                    capitalizeFilter(source, start, end, dest, dstart, dend));
                            break;
                    }
                }
            }
            // Default text is used only when the widget had no stored value, and only in editable
            // mode.
            if (TextUtils.isEmpty(inputField.getText().toString()) && !TextUtils.isEmpty(item.getDefaultText())) {
                inputField.setText("");
                inputField.append(item.getDefaultText());
            }
            // Any mask switches to the phone keyboard, overriding the type chosen above.
            if (!AppUtils2.isBlank(item.getMask())) {
                inputField.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            // Each mask name maps to a digit pattern; ip_address uses a filter instead of a mask,
            // and crazy_zip_code, like any unlisted name, keeps the empty mask set at the start.
            switch (item.getMask()) {
                case "zip_code":
                    inputField2.setMask("99999-999");
                    break;
                case "telephone":
                    inputField2.setMask("99999-99999");
                    break;
                case "telephone_with_code_area":
                    inputField2.setMask("(99) 9999-9999");
                    break;
                case "us_telephone":
                    inputField2.setMask("(999) 999-9999");
                    break;
                case "ip_address":
                    filters.add(new TextFieldFragment.IpAddressInputFilter());
                    break;
                case "date_hour":
                    inputField2.setMask("99/99/9999 99:99");
                    break;
                case "date":
                    inputField2.setMask("99/99/9999");
                    break;
                case "hour":
                    inputField2.setMask("99:99");
                    break;
                case "crazy_zip_code":
                    inputField2.setMask("");
                    break;
            }

        } else {
            // Read-only fields show the text from resolveHint instead of resolveLabel and stay
            // disabled.
            inputField.setHint(ElementText.resolveHint(Axonator.getContext(), item));
            inputField.setEnabled(false);
        }

        if ("1".equals(item.getAllowMultiline())) {
            inputField.setSingleLine(false);
            inputField.setMinLines(2);
        } else {
            // With multiline off, the one_line layout still turns single-line mode off, while
            // every other layout is single-line.
            if ("one_line".equals(item.getWidgetLayout())) {
                inputField.setSingleLine(false);
            } else {
                inputField.setSingleLine(true);
            }
            inputField.setMinLines(1);
        }
        // The length cap defaults to 512 characters and keeps that value when maxLength is blank
        // or not an integer, e.g. "abc".
        int length = 512;
        if (item.getMaxLength() != null && !item.getMaxLength().isEmpty()) {
            try {
                length = Integer.parseInt(item.getMaxLength());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        filters.add(new InputFilter.LengthFilter(length));
        InputFilter[] filterArray = new InputFilter[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            filterArray[i] = filters.get(i);
        }
        // The same array is saved so the decimal touch listener can extend it later instead of
        // replacing it.
        boundFilters = filterArray;
        inputField.setFilters(filterArray);
        applyStatusDrawable(item);


        connectedDeviceText.setOnClickListener(view -> onConnectClicked(view));
        connectedDeviceText.setText("Connect");
        connectedDeviceText.setTextColor(ContextCompat.getColor(Axonator.getContext(), R.color.red));

        // The label resets to red "Connect" on each bind and turns green with the stored device
        // name only once the widget's verification is done.
        if (item.isVerificationDone()) {
            connectedDeviceText.setTextColor(ContextCompat.getColor(Axonator.getContext(), R.color.color_widget_green_tick));
            connectedDeviceText.setText("Connected \n" + prefs.getString("sylvacDeviceName", null));
        }

    }

    // Upper-cases the first character when typing at the start of the field.
    private static CharSequence capitalizeFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Only the inserted range is considered; returning null keeps the input as typed. E.g.
        // typing "hello" into an empty field gives "Hello", while text inserted at position 3 of a
        // non-empty field is left alone.
        CharSequence pText = source.subSequence(start, end);
        if ((dest.length() == 0 || dstart == 0) && pText.length() > 0) {
            StringBuilder sb = new StringBuilder(pText);
            sb.setCharAt(0, sb.substring(0, 1).toUpperCase().toCharArray()[0]);
            return sb.toString();
        }
        return null;
    }

    private void onConnectClicked(View view) {
        // The adapter position is passed for both position arguments.
        if (actionListener != null) actionListener.onWidgetClicked(getAdapterPosition(), getAdapterPosition(), null, null);
    }



    /**
     * Shared by every instance, so tones from different rows reuse one generator until it is
     * released.
     */
    public static ToneGenerator toneGenerator;
    /**
     * Counts started tones so a delayed release can tell whether a newer tone has started since.
     */
    private static int toneSeq;

    /**
     * Creates the generator lazily at volume 100 on the notification stream, starts the tone and
     * schedules a release after its duration. The release only happens if no later tone started
     * meanwhile: e.g. an 800 ms tone (seq 1) followed 100 ms later by a 200 ms tone (seq 2) makes
     * the first release a no-op, and the generator is released when the second ends. Any exception
     * is swallowed.
     */
    public static void playTone(int toneType, int durationInMs) {
        try {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100); // 100 is the volume level (0-100)
            }
            toneGenerator.startTone(toneType, durationInMs);
            final int seq = ++toneSeq;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (toneGenerator != null && seq == toneSeq) {
                        toneGenerator.release();
                        toneGenerator = null;
                    }
                }
            }, durationInMs);
        }catch (Exception e){
        }
    }
    private void notifyListener() {
        FormAdapter.SelectionListener listener = selectionListener;
        if (listener != null) listener.onItemSelected(getAdapterPosition());
    }

    /**
     * Hidden by default and shown only while validation is pending and the widget's failure flag
     * is "fail"; any exception, such as from a non-text widget or a missing flag, leaves it
     * hidden.
     */
    private void updateErrorBox() {
        try {
            redBox.setVisibility(View.GONE);
            if (isValidationPending() && ((TextFieldWidget) item).getFailureFlag().equals("fail"))
                redBox.setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Applies only to numeric, number, decimal or sylvac widgets that have both a failure flag and
     * a failure type. A pass shows a green tick, a fail shows a red up or down arrow for type
     * above or below, and any other flag makes the text bold black; in the remaining cases the
     * right drawable is cleared.
     */
    private void applyStatusDrawable(TextFieldWidget item) {
        if ((item.getInputType().equals("numeric") || item.getInputType().equals("number") || item.getInputType().equals("decimal") || item.getSubType().equals("sylvac")) && !AppUtils2.isBlank(item.getFailureFlag()) && !AppUtils2.isBlank(item.getFailureType())) {
            Drawable carrot1 = null;

            if (item.getFailureFlag().equals("pass"))
                carrot1 = inputField.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
            else if (item.getFailureFlag().equals("fail")) {
                if (item.getFailureType().equals("above")) {
                    carrot1 = inputField.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                    carrot1.setColorFilter(ContextCompat.getColor(inputField.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                } else if (item.getFailureType().equals("below")) {
                    carrot1 = inputField.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                    carrot1.setColorFilter(ContextCompat.getColor(inputField.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                }
            } else {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, inputField, R.color.black);
            }
            inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, carrot1, null);
        }
    }

    /**
     * Hides the keyboard, ignoring failures, then reports the end of editing to the change
     * listener 500 ms later.
     */
    public void dismissKeyboard() {
        try {
            AppUtils.hideKeyboard(inputField.getContext(), inputField);
        } catch (Exception ignored) {
        }
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            public void run() {
                if (changeListener != null) changeListener.onAction(getAdapterPosition());
            }
        }, 500);
    }

    @Override
    public void bind(Widget item) {
        TextSizeUtils.applyHintSize(inputField, item);
        // Clearing focus before item is replaced lets a focus listener from the previous bind
        // commit the typed text to the previous widget, not to the new one.
        inputField.clearFocus();
        inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        this.item = item;
        super.bind(item);
        if (editable) {
            // Losing focus is the commit point for typed text; gaining focus only notifies the
            // change listener.
            inputField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        commitText();
                    }
                    if (hasFocus) {
                        if (changeListener != null) changeListener.onFocusRequest(getAdapterPosition(), true);
                    }
                }
            });

            inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the Done action is handled; other actions return false so the default
                    // handling runs.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        v.clearFocus();
                        AppUtils.hideKeyboard(inputField.getContext(), inputField);
                        if (changeListener != null) changeListener.onAction(getAdapterPosition());
                        handled = true;
                    }
                    return handled;
                }
            });
        }
        setStatusIcon(item.isRequired(), item.isValueEmpty());
        applyConfig((TextFieldWidget) item);

        updateErrorBox();

    }

    @Override
    public void onBindDetails(Widget item, ElementInfo validation) {
        super.onBindDetails(item, validation);
        if (item instanceof TextFieldWidget) {
            // Validation drawing is limited to measurement prompts and numeric, number, decimal or
            // sylvac inputs; other text fields ignore the validation result here.
            if (((TextFieldWidget) item).getPromptType().equals("MeasurementPrompt") || ((TextFieldWidget) item).getInputType().equals("numeric") || ((TextFieldWidget) item).getInputType().equals("number") || ((TextFieldWidget) item).getInputType().equals("decimal") || ((TextFieldWidget) item).getSubType().equals("sylvac")) {
                applyValidation(item, validation, inputField);
            }
        }
    }

    /**
     * Reads the field through MaskedEditText, storing one form of the text as the widget value and
     * the other as the pending value of a text-field widget, then notifies the selection listener
     * and refreshes validation and the status icon.
     */
    public void commitText() {
        MaskedEditText maskedEditText = (MaskedEditText)inputField;
        item.setValue(maskedEditText.getText(false).toString());
        if(item instanceof TextFieldWidget) {
            ((TextFieldWidget)item).setPendingValue(maskedEditText.getText(true).toString());
        }
        notifyListener();
        bindValidation(item);
        setStatusIcon(item.isRequired(), item.isValueEmpty());
    }

    /**
     * Programmatic text goes through the same commit path as typing and also fires the script
     * watcher when it is attached.
     */
    public void setValue(String value) {
        if (inputField != null) {
            inputField.setText(value);
        }
        commitText();
    }

    /**
     * Repopulates the field from the widget with the same locale decimal conversion and
     * default-text fallback as applyConfig, without committing anything or touching filters and
     * mask.
     */
    public void reloadValue() {
        MaskedEditText maskedEditText = (MaskedEditText)inputField;
        inputField.getText().clear();
        TextFieldWidget textFieldWidget = (TextFieldWidget) item;
        if (!TextUtils.isEmpty(textFieldWidget.getValue())) {
            if (!AppUtils2.isBlank(textFieldWidget.getInputType()) && textFieldWidget.getInputType().equals("decimal")) {
                String val = textFieldWidget.getValue().replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
                inputField.append(val);
            } else {
                inputField.append(textFieldWidget.getValue());
            }
        }
        if (TextUtils.isEmpty(inputField.getText().toString()) && !TextUtils.isEmpty(textFieldWidget.getDefaultText())) {
            inputField.setText("");
            inputField.append(textFieldWidget.getDefaultText());
        }
    }

    /**
     * Kinds 0 and 2 set the message text, which is made visible only for a non-blank name, so a
     * blank name leaves visibility as it was; any other kind, or no validation, hides it.
     */
    public void updateMessage(final ElementInfo validation) {
        if (validation != null) {
            if (validation.kind == 0 || validation.kind == 2) {
                if (!AppUtils2.isBlank(validation.name)) {
                    validationView.setVisibility(View.VISIBLE);
                }
                validationView.setText(validation.name);
                return;
            }
        }
        validationView.setVisibility(View.GONE);
    }

    /**
     * With an empty value only the right drawable is cleared. Otherwise kind 1 shows a tick with a
     * 200 ms beep; kind 2 plays an 800 ms busy tone, refreshes the error box and shows an up arrow
     * for height 1 or a down arrow for height -1; kind 0 shows a priority icon with the busy tone
     * only at height 2; any other kind makes the text bold black.
     */
    public void applyValidation(Widget item, ElementInfo validation, TextView inputView) {
        if (inputView == null || validation == null) return;
        Drawable carrot = null;
        if (!AppUtils2.isBlank(item.getValue())) {
            if (validation.kind == 1) {
                carrot = inputView.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                playTone(ToneGenerator.TONE_PROP_BEEP, 200);
            } else if (validation.kind == 2) {
                playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);
                updateErrorBox();
                if (validation.height == 1) {
                    carrot = inputView.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                    carrot.setColorFilter(ContextCompat.getColor(inputView.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                } else if (validation.height == -1) {
                    carrot = inputView.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                    carrot.setColorFilter(ContextCompat.getColor(inputView.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                }
            } else if (validation.kind == 0) {
                if (validation.height == 2) {
                    carrot = inputView.getContext().getResources().getDrawable(R.drawable.ic_baseline_priority_high_24);
                    playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);
                }
            } else {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, inputView, R.color.black);
            }
            updateMessage(validation);
        }
        // Runs in every case, so a result that picks no icon clears the previous one.
        inputView.setCompoundDrawablesWithIntrinsicBounds(null, null, carrot, null);
    }

    @Override
    public void onBindCallback(WidgetMarker widgetCallback) {
        super.onBindCallback(widgetCallback);
        // The callback is cast here, so it must also implement ScriptEventHandler.
        scriptHost = (ScriptEventHandler) widgetCallback;
    }

    @Override
    public void showStatusIcon(int status) {
        Drawable statusImage = null;
        // Status 1 shows a green tick; every other value shows a cross.
        if (status == 1) {
            statusImage = inputField.getContext().getResources().getDrawable(R.drawable.ic_green_tick_circular);
        } else {
            statusImage = inputField.getContext().getResources().getDrawable(R.drawable.ic_cross_icon);
        }
        inputField.setCompoundDrawablesWithIntrinsicBounds(null, null, statusImage, null);
    }

    @Override
    public void requestFocus() {
        // Focus is requested 500 ms later through the field's own message queue rather than
        // immediately.
        inputField.postDelayed(() -> requestInputFocus(), 500);
    }

    private void requestInputFocus() {
        inputField.requestFocus();
    }

    public void releaseFocus() {
        inputField.clearFocus();
    }

    /**
     * Registers the listener notified when the field gains focus and when editing is finished.
     *
     * @param changeListener the listener instance
     */
    public void setChangeListener(WidgetActionListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Installed only for decimal fields; it returns false so the touch is still handled normally.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                // The integer part is the text before the first '.', e.g. "123.4" gives length 3;
                // a null value or a non-numeric maximum is only logged.
                StringTokenizer st = new StringTokenizer(item.getValue(), ".");
                int length = st.nextToken().length();
                if (length >= Integer.parseInt(((TextFieldWidget) item).getMaxDecimal())) {
                    inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(inputField.getText().toString().length())});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The filters set in applyConfig are kept and the decimal filter is added after them;
            // this replaces the cap set above.
            InputFilter[] touchFilters = new InputFilter[boundFilters.length + 1];
            System.arraycopy(boundFilters, 0, touchFilters, 0, boundFilters.length);
            // E.g. bound filters [LengthFilter(512)] with a maximum of 2 decimals become
            // [LengthFilter(512), DecimalInputFilter(2)].
            touchFilters[boundFilters.length] = new TextFieldFragment.DecimalInputFilter(Integer.parseInt(((TextFieldWidget) item).getMaxDecimal()));
            inputField.setFilters(touchFilters);
            return false;
        }
    };


}
