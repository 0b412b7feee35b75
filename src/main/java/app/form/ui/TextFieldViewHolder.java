/*
 * Binds one text-entry form widget to a reusable list row and keeps the widget's value in step
 * with what the user types. bind stores the widget and, when the row is editable, wires focus and
 * editor-action listeners. It then calls populate, which resets the reused EditText and rebuilds
 * its input type, case and length filters, mask and device-connection labels from the widget's
 * settings. Edits reach the widget through commitValue, which runs when the field loses focus, and
 * can also go to a script handler through a text watcher. Validation results arrive through
 * onBindDetails and appear as a right-hand icon, a message and a tone from a shared static
 * generator.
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
import java.util.List;
import java.util.StringTokenizer;

import app.api3.ScriptEventHandler;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation.ElementInfo;
import app.widget.TextFieldFragment;
import app.form.ElementText;
import app.form.TextFieldWidget;
import app.form.TextSizeUtils;
import app.form.Widget;

/**
 * Every listener reads the bound widget from item when its event fires, not when it is created, so
 * callbacks always act on whatever widget the row shows at that moment.
 */
public class TextFieldViewHolder extends WidgetViewHolder implements Recyclable, JSTextWidgetService {
    private EditText editText;
    private TextView unitView;
    private ImageView rightIconView;
    private Widget item;
    private ScriptEventHandler presenter;
    /**
     * Holds the filters that populate last installed, so the decimal touch listener can append its
     * own filter without losing the case and length filters. It starts empty so the copy in the
     * touch listener works even before any binding.
     */
    private InputFilter[] boundFilters = new InputFilter[0];
    /**
     * populate attaches this watcher only when both the widget's value-edit script and its
     * text-field script are non-blank.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            if (presenter != null) {
                try {
                    // Passes this holder, the widget's value-edit script and the full new text on
                    // every change; any failure in the handler is printed and the edit still goes
                    // through.
                    presenter.handleScriptEvent(TextFieldViewHolder.this, ((TextFieldWidget) item).getOnValueEdit(), s.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    public TextFieldViewHolder(View view, boolean editable) {
        super(view, editable);
        // statusIcon, connectedDeviceView, takeReadingView and redBoxView are looked up once here
        // and reused for every widget this row is later bound to.
        statusIcon = (ImageView) view.findViewById(R.id.mandatoryIcon);
        editText = (EditText) view.findViewById(R.id.inlineEditText);
        unitView = (TextView) view.findViewById(R.id.unit);
        rightIconView = (ImageView) view.findViewById(R.id.right_icon);
        connectedDeviceView = (TextView) view.findViewById(R.id.txtConnectedDevice);
        takeReadingView = (TextView) view.findViewById(R.id.txtTakeReading);
        redBoxView = view.findViewById(R.id.redBox);
        prefs = Axonator.getContext().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);


    }

    /**
     * populate reloads this store and reads the connected device name from it when the widget
     * reports verification done.
     */
    SharedPreferences prefs;

    /**
     * Call order matters: bind sets item before calling this, and the text watcher and touch
     * listener read item when they fire.
     */
    private void populate(TextFieldWidget widget) {

        prefs = Axonator.getContext().getSharedPreferences(
                "kept_prefs", Context.MODE_PRIVATE);

        if (TextUtils.isEmpty(widget.getUnit())) {
            unitView.setVisibility(View.GONE);
        } else {
            unitView.setVisibility(View.VISIBLE);
            unitView.setText(widget.getUnit());
        }

        if ("1".equals(widget.getAllowKeyboard())) {
            editText.setFocusableInTouchMode(true);
        } else {
            editText.setFocusableInTouchMode(false);
            editText.setEnabled(false);
        }


        if ("1".equals(widget.getAllowBarcode())) {
            rightIconView.setVisibility(View.VISIBLE);
        } else {
            rightIconView.setVisibility(View.GONE);
        }

        // A recycled row may still carry the previous widget's mask, input type, text, filters and
        // touch listener. Resetting them here stops a decimal field's touch listener or a phone
        // mask from carrying over to an unrelated widget.
        MaskedEditText maskedEditText = ((MaskedEditText) editText);
        maskedEditText.setMask("");
        editText.setInputType(InputType.TYPE_CLASS_TEXT);


        editText.getText().clear();
        // Filters are cleared before the stored value is appended, so an earlier widget's length
        // cap or case filter cannot cut or change the new value.
        editText.setFilters(new InputFilter[]{});
        editText.setOnTouchListener(null);


        // The watcher is always removed first, so a row that is bound again never ends up with it
        // attached twice.
        if (AppUtils2.isBlank(widget.getOnValueEdit()) || AppUtils2.isBlank(widget.getTextFieldScript())) {
            editText.removeTextChangedListener(textWatcher);
        } else {
            editText.removeTextChangedListener(textWatcher);
            editText.addTextChangedListener(textWatcher);
        }

        if (!TextUtils.isEmpty(widget.getValue())) {
            // Stored decimals use a period. In a locale whose separator is a comma, a stored "3.5"
            // is shown as "3,5".
            if (!AppUtils2.isBlank(widget.getInputType()) && widget.getInputType().equals("decimal"))
                editText.append(widget.getValue().replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator()));
            else
                editText.append(widget.getValue());
        }

        final List<InputFilter> inputFilters = new ArrayList<>();
        if (editable) {
            connectedDeviceView.setVisibility(View.VISIBLE);

            editText.setHint(ElementText.resolveLabel(Axonator.getContext(), widget));
            editText.setEnabled(true);

            // handle input type
            if (widget.getInputType() != null) {
                switch (widget.getInputType()) {
                    case "numeric":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case "email":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                        break;
                    case "phone":
                        editText.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "address":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                        break;
                    case "text":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                    case "decimal":
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        // The key listener limits typed characters to digits, comma, period and
                        // minus, so both decimal separators are accepted whatever the locale.
                        editText.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
                        // Only decimal fields get the touch listener; populate cleared it above
                        // for every other type.
                        editText.setOnTouchListener(touchListener);

                        break;

                    default:
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                }
            }

            // handle case type
            if ("text".equals(widget.getInputType()) || "email".equals(widget.getInputType()) || "address".equals(widget.getInputType())) {
                // Case filters apply only to text, email and address inputs. They are added before
                // the length filter, and Android runs filters in array order, so case changes
                // happen before the length cap.
                switch (widget.getCaseType()) {
                    case "capital":
                        inputFilters.add(new InputFilter.AllCaps());
                        break;
                    case "small":
                        inputFilters.add(new InputFilter.AllCaps() {
                            public CharSequence filter(CharSequence src, int start, int end, Spanned dest, int dstart, int dend) {
                                return String.valueOf(src).toLowerCase();
                            }
                        });
                        break;
                    case "title":
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        // Title case uses the keyboard's word-capitalisation flag and also forces
                        // the first inserted character to upper case through titleCaseFilter.
                        InputFilter filter = (source, start, end, dest, dstart, dend) -> {
                            return titleCaseFilter(source, start, end, dest, dstart, dend);
                        };
                        inputFilters.add(filter);
                        break;
                }
            }

            // The default text fills only a field that is still empty after the stored value was
            // appended, so it never replaces a value the user has saved.
            if (TextUtils.isEmpty(editText.getText().toString()) && !TextUtils.isEmpty(widget.getDefaultText())) {
                editText.setText("");
                editText.append(widget.getDefaultText());
            }

            // handle mask
            if (!AppUtils2.isBlank(widget.getMask())) {
                // Any non-blank mask switches the keyboard to the phone class, replacing the type
                // chosen above.
                editText.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }

            switch (widget.getMask()) {
                case "date_hour":
                    maskedEditText.setMask("99/99/9999 99:99");
                    break;
                case "date":
                    maskedEditText.setMask("99/99/9999");
                    break;
                case "hour":
                    maskedEditText.setMask("99:99");
                    break;
                case "us_telephone":
                    maskedEditText.setMask("(999) 999-9999");
                    break;
                case "telephone":
                    maskedEditText.setMask("99999-99999");
                    break;
                case "telephone_with_code_area":
                    maskedEditText.setMask("(99) 9999-9999");
                    break;
                case "zip_code":
                    maskedEditText.setMask("99999-999");
                    break;
                case "crazy_zip_code":
                    maskedEditText.setMask("");
                    break;
                case "ip_address":
                    inputFilters.add(new TextFieldFragment.IpAddressInputFilter());
                    break;
            }
        } else {
            editText.setHint(ElementText.resolveHint(Axonator.getContext(), widget));
            editText.setEnabled(false);
        }

        // hanlde multi line option
        if ("1".equals(widget.getAllowMultiline())) {
            editText.setSingleLine(false);
            editText.setMinLines(2);
        } else {
            // A widget layout of one_line still turns single-line mode off, the same as multiline,
            // but keeps one minimum line.
            if ("one_line".equals(widget.getWidgetLayout())) {
                editText.setSingleLine(false);
            } else {
                editText.setSingleLine(true);
            }

            editText.setMinLines(1);
        }

        // handle max length
        int len = 512;
        // A missing, blank or unparsable max length keeps the 512 default. A value of "20" caps
        // the text at 20 characters.
        if (widget.getMaxLength() != null && !widget.getMaxLength().isEmpty()) {
            try {
                len = Integer.parseInt(widget.getMaxLength());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        inputFilters.add(new InputFilter.LengthFilter(len));

        InputFilter[] _inputFilters = new InputFilter[inputFilters.size()];
        for (int i = 0; i < inputFilters.size(); i++)
            _inputFilters[i] = inputFilters.get(i);
        // The same array is kept for the touch listener and applied to the field, so both hold the
        // same filters until the user touches a decimal field.
        boundFilters = _inputFilters;
        editText.setFilters(_inputFilters);


        // -------- Update status icon ----------
        updateStatusDrawable(widget);

        connectedDeviceView.setOnClickListener(view1 -> onConnectClick(view1));
        takeReadingView.setOnClickListener(view1 -> onReadingClick(view1));

        // Both labels are reset on every bind so a recycled row never shows an earlier widget's
        // connected state.
        connectedDeviceView.setText("Connect");
        connectedDeviceView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.red));
        takeReadingView.setVisibility(View.GONE);
        if (widget.isVerificationDone()) {
            connectedDeviceView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.color_widget_green_tick));
            connectedDeviceView.setText("Connected \n" + prefs.getString("sylvacDeviceName", null));
        }


    }


    /**
     * Upper-cases the first inserted character only when the field is empty or the insertion point
     * is at position 0. Pasting "hello world" into an empty field gives "Hello world". Typing "e"
     * at position 1 returns null, which keeps the input unchanged.
     */
    private static CharSequence titleCaseFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence input = source.subSequence(start, end);
        if ((dest.length() == 0 || dstart == 0) && input.length() > 0) {
            StringBuilder stringBuilder = new StringBuilder(input);
            stringBuilder.setCharAt(0, stringBuilder.substring(0, 1).toUpperCase().toCharArray()[0]);
            return stringBuilder.toString();
        }
        return null;
    }

    private TextView connectedDeviceView, takeReadingView;
    private View redBoxView;

    private void onConnectClick(View v) {
        if (actionListener != null)
            actionListener.onWidgetClicked(getItemViewType(), getAdapterPosition(), null, null);
    }

    private void onReadingClick(View v) {
        if (actionListener != null)
            actionListener.onWidgetClicked(getItemViewType(), getAdapterPosition(), "temp", null);
    }

    /**
     * One generator is shared by all rows. It is created on first use at the notification stream
     * with volume 100, and released after the most recent tone.
     */
    public static ToneGenerator toneGenerator;
    private static int toneSeq;

    public static void playTone(int tone, int duration) {
        try {
            if (toneGenerator == null)
                toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneGenerator.startTone(tone, duration);
            // Each call takes a new sequence number, and only the callback whose number is still
            // current releases the generator. If an 800 ms tone (number 1) is followed 300 ms
            // later by a 200 ms tone (number 2), the second callback releases it at 500 ms and the
            // first one finds 2 and does nothing.
            final int seq = ++toneSeq;

            // release the generator once the tone has finished
            Handler handlerTone = new Handler(Looper.getMainLooper());
            // The release runs on the main looper after the tone's duration. Any failure creating
            // or playing the tone is swallowed, so no tone plays.
            handlerTone.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toneGenerator != null && seq == toneSeq) {
                        toneGenerator.release();
                        toneGenerator = null;
                    }
                }
            }, duration);
        } catch (Exception e) {
        }
    }

    private void notifyValueChanged() {
        if (selectionListener != null) {
            // The position is read when the call is made, so the listener gets the row's current
            // adapter position.
            final int pos = getAdapterPosition();
            selectionListener.onItemSelected(pos);
        }
    }

    private void updateFailIcon() {
        try {
            // The red box starts hidden and is shown only when validation is pending and the
            // widget's failure flag is "fail". Any exception, such as a null flag, leaves it
            // hidden.
            redBoxView.setVisibility(View.GONE);
            if (isValidationPending()) {
                if (((TextFieldWidget) item).getFailureFlag().equals("fail")) {
                    redBoxView.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    private void updateStatusDrawable(TextFieldWidget widget) {
        Drawable statusDrawable = null;

        // Applies only to numeric, number or decimal inputs or the two listed sub-types, and only
        // when both a failure flag and a failure type are set; otherwise the drawable cleared in
        // bind stays cleared.
        if ((widget.getInputType().equals("numeric") || widget.getInputType().equals("number") || widget.getInputType().equals("decimal")
                || widget.getSubType().equals("sylvac") || widget.getSubType().equals("TeGamTemperature"))
                && !AppUtils2.isBlank(widget.getFailureFlag()) && !AppUtils2.isBlank(widget.getFailureType())) {

            if (widget.getFailureFlag().equals("pass")) {
                statusDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
            } else if (widget.getFailureFlag().equals("fail")) {
                if (widget.getFailureType().equals("above")) {
                    statusDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                    statusDrawable.setColorFilter(ContextCompat.getColor(editText.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                } else if (widget.getFailureType().equals("below")) {
                    statusDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                    statusDrawable.setColorFilter(ContextCompat.getColor(editText.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                }
            } else {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, editText, R.color.black);
            }

            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, statusDrawable, null);

        }
    }

    @Override
    public void bind(Widget widget) {
        TextSizeUtils.applyHintSize(editText, widget);
        // Focus is cleared and the old icon removed before item changes, so a focus-loss commit
        // from the previous binding runs against the widget that owned the text.
        editText.clearFocus();
        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        item = widget;

        super.bind(widget);

        if (editable) {
            // On losing focus the typed text is committed to the widget. On gaining focus the
            // navigation listener is asked to bring this position forward.
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (!hasFocus) {                   // View has lost focus
                        commitValue();
                    }
                    if (hasFocus && navigationListener != null) {
                        navigationListener.onFocusRequest(getAdapterPosition(), true);
                    }
                }
            });


            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the Done action is handled. It drops focus, which also commits the
                    // value through the focus listener, hides the keyboard and reports the
                    // position. Other actions return false and keep the keyboard's default
                    // handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                    ) {
                        v.clearFocus();
                        AppUtils.hideKeyboard(editText.getContext(), editText);
                        if (navigationListener != null) {
                            navigationListener.onAction(getAdapterPosition());
                        }
                        return (true);
                    }

                    return (false);
                }
            });


        }

        // The status icon is set from the widget before populate changes the text; commitValue
        // updates it again after each edit.
        setStatusIcon(widget.isRequired(), widget.isValueEmpty());
        populate((TextFieldWidget) widget);
        updateFailIcon();

    }

    public void dismissKeyboard() {
        try {
            AppUtils.hideKeyboard(editText.getContext(), editText);
        } catch (Exception e) {
        }

        // The navigation callback waits 500 ms, runs on the main looper and reads the adapter
        // position when it runs, not when it was posted.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (navigationListener != null) {
                    navigationListener.onAction(getAdapterPosition());
                }
            }
        }, 500);
    }

    @Override
    public void onBindDetails(Widget widget, ElementInfo info) {
        super.onBindDetails(widget, info);
        if (widget instanceof TextFieldWidget) {
            TextFieldWidget textWidget = (TextFieldWidget) widget;

            // Validation icons are shown only for measurement prompts, numeric-like input types
            // and the two listed sub-types; plain text fields get only what the superclass binds.
            if (textWidget.getPromptType().equals("MeasurementPrompt") || textWidget.getInputType().equals("numeric")
                    || textWidget.getInputType().equals("number") || textWidget.getInputType().equals("decimal")
                    || textWidget.getSubType().equals("sylvac") || textWidget.getSubType().equals("TeGamTemperature"))
                applyValidationIcon(widget, info, editText);
        }
    }

    public void commitValue() {
        MaskedEditText view = (MaskedEditText) editText;
        // The widget's value comes from getText(false) and the pending value from getText(true).
        // Both are set before the selection listener is told, so the listener sees the new value.
        item.setValue(view.getText(false).toString());
        if (item instanceof TextFieldWidget)
            ((TextFieldWidget) item).setPendingValue(view.getText(true).toString());
        notifyValueChanged();
        bindValidation(item);
        setStatusIcon(item.isRequired(), item.isValueEmpty());

    }

    public void setValue(String val) {
        // setText passes through the installed filters and, when the watcher is attached, also
        // reaches the script handler before the value is committed.
        if (editText != null)
            editText.setText(val);

        commitValue();
    }

    public void updateMessage(ElementInfo validation) {
        // Kinds 0 and 2 keep or show the message. A blank name leaves the view's visibility as it
        // was but still sets its text. Any other kind, or no validation, hides it.
        if (validation != null &&
                (validation.kind == 0 || validation.kind == 2)
        ) {
            if (!AppUtils2.isBlank(validation.name)) {
                validationView.setVisibility(View.VISIBLE);
            }
            validationView.setText(validation.name);
            return;
        }
        validationView.setVisibility(View.GONE);
    }

    @Override
    public void onBindCallback(WidgetMarker callback) {
        super.onBindCallback(callback);
        // The callback must also implement ScriptEventHandler, or this cast throws; the text
        // watcher forwards edits to it.
        presenter = (ScriptEventHandler) callback;
    }

    public void applyValidationIcon(Widget item, ElementInfo validation, TextView uiElement) {
        if (uiElement == null || validation == null) return;
        Drawable statusDrawable = null;
        // With an empty value the drawable stays null, so the icon is removed and no tone or
        // message change happens.
        if (!AppUtils2.isBlank(item.getValue())) {
            // Kind 1 gives a tick and a short beep. Kind 2 plays a warning tone and shows an up or
            // down arrow for height 1 or -1. Kind 0 shows an icon and tone only for height 2. Any
            // other kind turns the text bold black.
            if (validation.kind == 1) {
                statusDrawable = uiElement.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                // play success
                playTone(ToneGenerator.TONE_PROP_BEEP, 200);
            } else if (validation.kind == 2) {
                // Play warning
                playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);
                updateFailIcon();
                if (validation.height == 1) {
                    statusDrawable = uiElement.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                    statusDrawable.setColorFilter(ContextCompat.getColor(uiElement.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                } else if (validation.height == -1) {
                    statusDrawable = uiElement.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                    statusDrawable.setColorFilter(ContextCompat.getColor(uiElement.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                }
            } else if (validation.kind == 0) {
                // Play error
                if (validation.height == 2) {
                    statusDrawable = uiElement.getContext().getResources().getDrawable(R.drawable.ic_baseline_priority_high_24);

                    playTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);
                }
            } else {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, uiElement, R.color.black);
            }
            updateMessage(validation);
        }

        // Setting a null drawable here is how a previous validation icon is removed.
        uiElement.setCompoundDrawablesWithIntrinsicBounds(null, null, statusDrawable, null);

    }

    @Override
    public void showStatusIcon(int status) {
        Drawable statusDrawable = null;

        // A status of 1 shows the circular tick; every other value, including 0 and negatives,
        // shows the cross.
        if (status == 1) {
            statusDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_green_tick_circular);
        } else {
            statusDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_cross_icon);
        }

        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, statusDrawable, null);
    }

    // limits the integer part to the widget's max length and applies the decimal filter
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The length is taken from the stored value up to its first period; an empty or null
            // value throws, is printed, and skips the cap.
            int presentLength = 0;
            try {
                presentLength = new StringTokenizer(item.getValue(), ".").nextToken()
                        .length();
                // With stored value "123.45" and a maximum of "3", the leading part has 3
                // characters, so the field is capped at its current text length.
                if (presentLength >= Integer.parseInt(((TextFieldWidget) item).getMaxDecimal())) {
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                            (editText.getText().toString().length()))});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The filters set in populate are kept and the decimal filter is added after them;
            // this replaces the cap set above.
            try {
                InputFilter[] touchFilters = new InputFilter[boundFilters.length + 1];
                System.arraycopy(boundFilters, 0, touchFilters, 0, boundFilters.length);
                // A maximum that is not a number skips this block, leaving whatever filters are
                // already on the field.
                touchFilters[boundFilters.length] = new TextFieldFragment.DecimalInputFilter(Integer.parseInt(((TextFieldWidget) item).getMaxDecimal()));
                editText.setFilters(touchFilters);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }


            // Returning false lets the field still handle the touch, so focus and cursor placement
            // work as usual.
            return false;
        }
    };

    /**
     * The listener set here is used for focus requests, the Done action and the delayed call in
     * dismissKeyboard.
     */
    public void setNavigationListener(WidgetActionListener navigationListener) {
        this.navigationListener = navigationListener;
    }

    private WidgetActionListener navigationListener;

    private void requestEditFocus() {
        editText.requestFocus();
    }

    public void clearEditFocus() {
        editText.clearFocus();
    }

    @Override
    public void requestFocus() {
        // Focus is requested 500 ms later through the field's own message queue, giving the list
        // time to lay out the row first.
        editText.postDelayed(() -> requestEditFocus(), 500);
    }


}
