/*
 * Edits one text field of a form, configuring an EditText from the widget's settings: keyboard
 * type, letter case, masks, input filters, a length limit and an optional list of preset choices.
 * setupWidget runs on each refresh, and registerCallbacks attaches a text watcher so that every
 * edit flows through onValueChanged. That method stores the pending value, notifies the value
 * listener and forces validation. Validation results come back through onWidgetValidated, which
 * for numeric and measurement fields shows an icon, a message and a tone. Barcode and OCR scans
 * are launched as activities, and their result text replaces the field's content in
 * onActivityResult.
 */
package app.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Acts.OcrActivity;
import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;
import com.github.reinaldoarrosi.maskededittext.MaskedEditText;

import app.form.TextFieldWidget;
import app.form.TextSizeUtils;
import app.form.Widget;
import app.model.Choice;
import app.permission2.ScannerPrompt;
import app.scanner.ScannerLauncher;
import app.ui2.CheckableChoiceAdapter2;
import app.ui2.CheckableViewHolder;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.ReferenceManager;
import app.validation.ElementInfo;
import app.validation2.FieldValidator;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TextFieldFragment extends BaseWidgetFragment<TextFieldWidget> implements CheckableViewHolder.CheckListener {
    private EditText textField;
    private TextView unitLabel;
    private AxListWithEmptyView choiceList;
    private CheckableChoiceAdapter2 choiceAdapter;
    private ScannerPrompt scanGate;
    private Button qrScanButton;
    private Button ocrButton;
    private ToneGenerator toneGenerator;

    public TextFieldFragment() {
        // Required empty public constructor
    }


    /**
     * Each line of the widget's choices text becomes one Choice. A choice is selected when it
     * equals the current value, and getCurrentValues gives at most one entry. Example: text "A\nB"
     * with value "B" selects only B. A selected choice disables typing. An unselected choice
     * re-enables typing only if no earlier choice was selected and the keyboard is allowed, so a
     * match keeps the field locked for the rest of the loop.
     */
    private List<Choice> buildChoices() {
        String map = widget.getChoicesText();
        String[] validValues = map.split("\n");
        List<Choice> choices = new ArrayList<>();
        String[] currentValues = getCurrentValues();
        boolean anySelected = false;
        for (String choiceValue : validValues) {
            Choice choice = new Choice(choiceValue);
            boolean isSelected = false;
            for (String value : currentValues) {
                if (choice.getValue().equals(value)) {
                    isSelected = true;
                    break;
                }

            }
            if (isSelected) {
                anySelected = true;
                textField.setEnabled(false);
            } else if (!anySelected && "1".equals(widget.getAllowKeyboard())) {
                textField.setEnabled(true);
            }
            choice.setSelected(isSelected);
            choices.add(choice);
        }
        return choices;
    }

    private void setupWidget() {
        TextSizeUtils.applyHintSize(textField, widget);
        TextSizeUtils.applyPrimarySize(widget, unitLabel);
        if (TextUtils.isEmpty(widget.getUnit())) {
            unitLabel.setVisibility(View.GONE);
        } else {
            unitLabel.setVisibility(View.VISIBLE);
            unitLabel.setText(widget.getUnit());
        }
        if (!TextUtils.isEmpty(widget.getValue())) {
            AppUtils.logMessage("currentValue in Frag:" + widget.getValue());

            // A stored decimal uses '.', which is swapped for the locale's separator before
            // display. For example, "3.5" shows as "3,5" where the separator is a comma.
            if (!AppUtils2.isBlank(widget.getInputType()) && widget.getInputType().equals("decimal")) {
                textField.append(
                        widget.getValue().replace('.',
                                DecimalFormatSymbols.getInstance().getDecimalSeparator()));
            } else {
                textField.append(widget.getValue());
            }
        }

        // Filters are collected here and applied together at the end, because setFilters replaces
        // the whole filter set at once.
        ArrayList<InputFilter> allFilters = new ArrayList<>();
        if (isValid()) {

            // With the keyboard allowed, the field takes focus and the keyboard is toggled open.
            // Otherwise the field cannot be focused by touch and is disabled, so input comes only
            // from choices or scans.
            if ("1".equals(widget.getAllowKeyboard())) {
                textField.setFocusableInTouchMode(true);
                textField.requestFocus();
                AppUtils.toggleKeyboard(getActivity());
            } else {
                textField.setFocusableInTouchMode(false);
                textField.setEnabled(false);
            }
            // The second check compares in lower case, so any casing of "ocr" shows the OCR
            // button. For other subtypes the OCR button is hidden and the QR button appears only
            // when barcodes are allowed.
            if (!widget.getSubType().equals("OCR") &&
                    !(widget.getSubType().toLowerCase(Locale.ROOT).equals("OCR".toLowerCase(Locale.ROOT)))) {
                ocrButton.setVisibility(View.GONE);
                if ("1".equals(widget.getAllowBarcode())) {
                    qrScanButton.setVisibility(View.VISIBLE);
                } else {
                    qrScanButton.setVisibility(View.GONE);
                }
            } else {
                ocrButton.setVisibility(View.VISIBLE);
            }


            if (widget.getInputType() != null) {
                switch (widget.getInputType()) {
                    case "text":
                        textField.setInputType(InputType.TYPE_CLASS_TEXT);
                        if (widget.getAutoCaps() != null && widget.getAutoCaps().equalsIgnoreCase("1")) {
                            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                        } else {
                            textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

                        }

                        break;
                    case "numeric":
                        textField.setInputType(InputType.TYPE_CLASS_NUMBER |
                                InputType.TYPE_NUMBER_FLAG_SIGNED);
                        break;
                    case "phone":
                        textField.setInputType(InputType.TYPE_CLASS_PHONE);
                        break;
                    case "decimal":
                        textField.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
                        // maxDecimal must be a number string here, because it is parsed without a
                        // catch. Typed characters are limited to digits, comma, dot and minus, so
                        // either decimal separator can be entered.
                        int decimalLength = Integer.parseInt(widget.getMaxDecimal());
                        allFilters.add(new DecimalInputFilter(decimalLength));
                        textField.setKeyListener(DigitsKeyListener.getInstance("0123456789,.-"));
                        break;
                    case "address":
                        textField.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                        break;
                    case "email":
                        textField.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                        break;
                    default:
                        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                        break;
                }
            }

            // Case rules apply only to text, email and address inputs. "title" resets the input
            // type to capitalise words, which replaces any flags set by the switch above.
            if ("text".equals(widget.getInputType()) || "email".equals(widget.getInputType()) || "address".equals(widget.getInputType())) {
                switch (widget.getCaseType()) {
                    case "capital":
                        allFilters.add(new InputFilter.AllCaps());
                        break;
                    case "small":
                        // "small" lower-cases each inserted chunk as a whole, in the default
                        // locale.
                        allFilters.add(new InputFilter.AllCaps() {
                            @Override
                            public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
                                return String.valueOf(src).toLowerCase();
                            }
                        });
                        break;
                    case "title": {
                        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                    }
                    break;
                }
            }

            // The default text is placed only when the field is still empty after the stored value
            // was appended. Appending to an empty field leaves the cursor after the text.
            if ((TextUtils.isEmpty(textField.getText().toString())) && !TextUtils.isEmpty(widget.getDefaultText())) {
                textField.setText("");
                textField.append(widget.getDefaultText());
            }
            textField.setHint(widget.getPlaceHolder2());

            // A non-blank mask resets the input type again, after the type and case settings
            // above, so the mask's type takes effect last.
            if (!AppUtils2.isBlank(widget.getMask())) {
                textField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_TEXT | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            // The cast requires the layout's field to be a MaskedEditText. In the masks, '9' marks
            // a digit slot, as in "99/99/9999" for a date.
            MaskedEditText maskEditText = (MaskedEditText) textField;
            switch (widget.getMask()) {
                case "telephone_with_code_area": {
                    maskEditText.setMask("(99) 9999-9999");
                }
                break;
                case "crazy_zip_code": {
                    maskEditText.setMask("");
                }
                break;
                case "telephone": {
                    maskEditText.setMask("99999-99999");
                }
                break;
                case "zip_code": {
                    maskEditText.setMask("99999-999");
                }
                break;
                // IP addresses use an input filter instead of a mask; the filter is added to the
                // list applied at the end.
                case "ip_address":
                    allFilters.add(new IpAddressInputFilter());
                    break;
                case "us_telephone": {
                    maskEditText.setMask("(999) 999-9999");
                }
                break;
                case "hour": {
                    maskEditText.setMask("99:99");
                }
                break;
                case "date": {
                    maskEditText.setMask("99/99/9999");
                }
                break;
                case "date_hour": {
                    maskEditText.setMask("99/99/9999 99:99");
                }
                break;
            }
            // The preset choice list appears only when the widget has choices; the adapter gets
            // this fragment as its listener, and multiple selection is off.
            if (widget.getChoices().size() > 0) {
                List<Choice> choices = buildChoices();
                RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
                choiceList.setLayoutManager(layoutManager);
                choiceAdapter = new CheckableChoiceAdapter2(this, choices, allowsMultipleSelection());
                choiceList.setAdapter(choiceAdapter);
                choiceList.showEmptyView(R.string.empty_screen_no_choice, R.drawable.form_empty_page);
                choiceList.setVisibility(View.VISIBLE);
            } else {
                choiceList.setVisibility(View.GONE);
            }
            // The permission prompt is created on each setup with request code 121 and the form's
            // prompt message; handleQrScan checks it before scanning.
            scanGate = new ScannerPrompt(getActivity(), promptMessage, 121);

            qrScanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleQrScan();
                }
            });
            ocrButton.setOnClickListener(this::onOcrButtonClicked);
        } else {
            // A read-only field with no value shows the "no data" text and is disabled. Above
            // Android O it is also made unfocusable.
            qrScanButton.setVisibility(View.INVISIBLE);
            if (TextUtils.isEmpty(widget.getValue())) {
                textField.setText(R.string.widget_no_data_available_text);
                textField.setEnabled(false);
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O)
                textField.setFocusable(View.NOT_FOCUSABLE);
            choiceList.setVisibility(View.GONE);
        }
        if ("1".equals(widget.getAllowMultiline())) {
            textField.setSingleLine(false);
            textField.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            textField.setMinLines(5);
        }

        // The length limit defaults to 512 characters when maxLength is absent, empty or not a
        // number. For example, "10" limits the field to 10. The length filter is added last, after
        // the case, decimal and IP filters.
        int numberOfIntegerAndFraction = 512;
        if (widget.getMaxLength() != null && !widget.getMaxLength().isEmpty()) {
            try {
                numberOfIntegerAndFraction = Integer.parseInt(widget.getMaxLength());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        allFilters.add(new InputFilter.LengthFilter(numberOfIntegerAndFraction));
        InputFilter[] filters = new InputFilter[allFilters.size()];
        for (int i = 0; i < allFilters.size(); i++) {
            filters[i] = allFilters.get(i);
        }
        textField.setFilters(filters);
        // Puts the cursor after the last character once all text and filters are in place.
        textField.setSelection(textField.getText().length());
        updateStatusIcon(widget);
    }

    /**
     * Yields one entry for a non-empty value and none for an empty one, so an empty value never
     * matches a choice.
     */
    private String[] getCurrentValues() {
        String value = widget.getValue();
        if (!value.equals("")) {
            return new String[]{value};
        }
        return new String[]{};
    }

    /**
     * Only numeric, number and decimal inputs with both a failure flag and a failure type get an
     * icon. "pass" shows a tick, while "fail" shows an up or down arrow for "above" or "below",
     * tinted in the failure colour. Any other flag makes the text bold black, and the icon is
     * cleared.
     */
    private void updateStatusIcon(TextFieldWidget widget) {
        Drawable drawable = null;
        boolean isNumeric = widget.getInputType().equals("numeric") || widget.getInputType().equals("number") || widget.getInputType().equals("decimal");
        if (isNumeric) {
            if (!AppUtils2.isBlank(widget.getFailureFlag()) && !AppUtils2.isBlank(widget.getFailureType())) {
                if (widget.getFailureFlag().equals("pass")) {
                    drawable = textField.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                } else if(widget.getFailureFlag().equals("fail")) {
                    if(widget.getFailureType().equals("above")) {
                        drawable = textField.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                        drawable.setColorFilter(ContextCompat.getColor(textField.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    } else if (widget.getFailureType().equals("below")) {
                        drawable = textField.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                        drawable.setColorFilter(ContextCompat.getColor(textField.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                    }
                } else {
                    AppUtils2.setTextStyle(getContext(), Typeface.BOLD, textField, R.color.black);
                }
                textField.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        }
    }

    /**
     * The OCR screen is opened with position -1, and its result arrives in onActivityResult under
     * REQUEST_OCR.
     */
    private void launchOcrScan() {
        Intent intent = new Intent(this.context, OcrActivity.class);
        intent.putExtra("com.axonator.extras.POSITION", -1);
        startActivityForResult(intent, ReferenceManager.REQUEST_OCR);
    }

    private void handleQrScan() {

        // Without camera permission this tap only requests it and does not launch the scanner.
        if (!scanGate.isGranted()) {
            scanGate.requestPermission();
            return;
        }

        ScannerLauncher.startBarcodeWidget(this);
    }

    @Override
    public void onPause() {
        AppUtils.hideKeyboard(context, getView());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        textField.getText().append("");
    }

    @Override
    public void onDestroy() {
        // The tone generator is created lazily by showValidationFeedback and released here, so a
        // later feedback call would create a new one.
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
        super.onDestroy();
    }


    @Override
    public void onWidgetValidated(Widget widget, ElementInfo elementInfo) {
        super.onWidgetValidated(widget, elementInfo);
        if (widget instanceof TextFieldWidget) {
            TextFieldWidget currentWidget = (TextFieldWidget) widget;
            // Validation icons and tones appear only for measurement prompts and numeric, number
            // or decimal inputs; other text fields get only the base handling.
            if (currentWidget.getPromptType().equals("MeasurementPrompt") ||
                    currentWidget.getInputType().equals("numeric") ||
                    currentWidget.getInputType().equals("number") ||
                    currentWidget.getInputType().equals("decimal")) {
                showValidationFeedback(widget, elementInfo, textField);
            }
        }
    }

    @Override
    protected void refreshWidget() {
        // The field validator is set before the base refresh runs, and setupWidget then rebuilds
        // the view from the widget.
        stringFormatter = new FieldValidator();
        super.refreshWidget();
        setupWidget();
    }

    @Override
    public void onValueChanged() {
        super.onValueChanged();
        MaskedEditText maskEditText = (MaskedEditText) textField;
        // The pending value and the value sent to the listener come from the two getText variants
        // of the masked field. The change is then validated straight away.
        widget.setPendingValue(maskEditText.getText(true).toString());
        valueListener.onValueChanged(maskEditText.getText(false).toString(), currentWidgetIndex);
        forceValidation();
    }

    @Override
    protected void registerCallbacks() {
        // Listeners are attached only for a valid widget, so a read-only field never reports
        // edits.
        if (isValid()) {

            textField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit reports the value and forces validation, including text placed by
                    // setText, append or a scan result.
                    onValueChanged();
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }
            });

            textField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // The Done key reports the value, hides the keyboard and runs the input
                    // validator with the navigation listener. It returns true to consume the
                    // action, and other actions pass through.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        onValueChanged();
                        AppUtils.hideKeyboard(textField.getContext(), textField);
                        inputValidator.apply(navigationListener);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_textfield;
    }

    @Override
    protected void bindViews() {
        View root = getView();
        if (root == null) {
            return;
        }
        textField = (EditText) root.findViewById(R.id.edtWidgetTextFieldFrag);
        unitLabel = (TextView) root.findViewById(R.id.tvUnitWidgetTextFieldFrag);
        choiceList = (AxListWithEmptyView) root.findViewById(R.id.choice_list);
        qrScanButton = (Button) root.findViewById(R.id.btnScanWidgetQRcodeScannerFrag);
        ocrButton = (Button) root.findViewById(R.id.btnScanWidgetOCRFrag);
    }

    @Override
    protected void bindListeners() {

    }

    private boolean allowsMultipleSelection() {
        return false;
    }

    private void onOcrButtonClicked(View v) {
        launchOcrScan();
    }

    /**
     * Checking a choice copies its value into the field and locks typing, while unchecking clears
     * and unlocks it. setText also fires the text watcher, so onValueChanged can run once from the
     * watcher and once here.
     */
    @Override
    public void onItemToggled(Choice item) {
        if (item.isSelected()) {
            textField.setText(item.getValue());
            textField.setEnabled(false);
        } else {
            textField.setText("");
            textField.setEnabled(true);
        }
        onValueChanged();
    }

    public void showValidationMessage(ElementInfo info) {
        if (info != null) {
            // Kinds 0 and 2 always set the message text, but only a non-blank name makes it
            // visible. Any other kind, or a null info, hides the message.
            switch (info.kind) {
                case 0:
                case 2:
                    if (!AppUtils2.isBlank(info.name))
                        validationMessage.setVisibility(View.VISIBLE);
                    validationMessage.setText(info.name);
                    break;
                default:
                    validationMessage.setVisibility(View.GONE);

            }
        } else {
            validationMessage.setVisibility(View.GONE);
        }
    }

    public void showValidationFeedback(Widget widget, ElementInfo elementInfo, TextView editText) {
        if (elementInfo != null) {
            Drawable drawable = null;
            // The alarm-stream tone generator runs at volume 100 and is reused across calls until
            // onDestroy releases it.
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            }
            ToneGenerator toneG = toneGenerator;
            // Icons and tones appear only when the widget has a value. The message and the icon
            // are still updated, so a null drawable clears any earlier icon.
            if (!AppUtils2.isBlank(widget.getValue())) {
                // kind 1 shows a tick, 2 an arrow by direction, 0 a warning icon
                switch (elementInfo.kind) {
                    case 1:
                        drawable = textField.getContext().getResources().getDrawable(R.drawable.ic_widget_green_tick);
                        toneG.startTone(ToneGenerator.TONE_PROP_BEEP, 200);
                        break;
                    case 2:
                        toneG.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);
                        // Height 1 shows an up arrow and height -1 a down arrow, both tinted in
                        // the failure colour. Any other height leaves no icon but still plays the
                        // busy tone.
                        if (elementInfo.height == 1) {
                            drawable = editText.getContext().getResources().getDrawable(R.drawable.ic_arrow_upward_24);
                            drawable.setColorFilter(ContextCompat.getColor(editText.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                        } else if (elementInfo.height == -1) {
                            drawable = editText.getContext().getResources().getDrawable(R.drawable.ic_arrow_downward_24);
                            drawable.setColorFilter(ContextCompat.getColor(editText.getContext(), R.color.color_gage_failed), PorterDuff.Mode.SRC_IN);
                        }
                        break;
                    case 0:
                    {
                        if (elementInfo.height == 2) {
                            drawable = editText.getContext().getResources().getDrawable(R.drawable.ic_baseline_priority_high_24);
                            toneG.startTone(ToneGenerator.TONE_CDMA_NETWORK_BUSY, 800);
                        }
                    }
                    break;
                    default:
                        AppUtils2.setTextStyle(getContext(), Typeface.BOLD, editText, R.color.black);
                        break;
                }
            }
            showValidationMessage(elementInfo);
            editText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any successful result, from OCR or the barcode scanner, replaces the text with the
        // "resultString" extra. Clearing and then appending leaves the cursor at the end. A
        // cancelled or failed scan shows a toast instead.
        if (resultCode == Activity.RESULT_OK) {
            textField.setText("");
            textField.append(data.getStringExtra("resultString"));
        } else {
            AppUtils.showToastIfAttached(context,"No scan data received!");
        }
    }

    public static class IpAddressInputFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text as it would read after the edit, so the whole address is checked
            // rather than only the inserted characters.
            String result = dest.toString().substring(0, dstart) + source.subSequence(start, end) + dest.toString().substring(dend);
            // Deletions, where end equals start, are always accepted. Insertions must keep a
            // prefix of up to four dot-separated groups of one to three digits, each at most 255.
            // For example, "192.168." passes, while "256" or "1.2.3.4.5" is dropped by returning
            // "".
            if (end > start) {
                if (!result.matches("^\\d{1,3}(\\." +
                        "(\\d{1,3}(\\." +
                        "(\\d{1,3}(\\." +
                        "(\\d{1,3})?)?)?)?)?)?")) {
                    return "";
                } else {
                    String[] IPArray = result.split("\\.");
                    for (int i = 0; i < IPArray.length; i++) {
                        int value = Integer.valueOf(IPArray[i]);
                        if (value > 255) {
                            return "";
                        }
                    }
                }
            }

            return null;
        }
    }


     /**
      * Accepts an optional integer part of up to 19 characters, where the first may be '-'. It may
      * be followed by '.' or ',' and up to maxDecimalDigits digits. With 2 decimals, "-12,5" and
      * "12.34" pass, but "12.345" is rejected.
      */
     public static class DecimalInputFilter implements InputFilter {

        int maxIntegerDigits = 19;
        int maxDecimalDigits;
        public DecimalInputFilter(int maxDecimal) {
            maxDecimalDigits = maxDecimal;
        }
        @Override
        public CharSequence filter(CharSequence source, int start, int end, android.text.Spanned dest, int dstart, int dend) {
            StringBuilder builder = new StringBuilder(dest);
            builder.replace(dstart, dend, source.subSequence(start, end).toString());
            if (!builder.toString().matches(
                    "(([0-9-]{1})([0-9]{0," + (maxIntegerDigits - 1) + "})?)?" +
                            "([\\.\\,][0-9]{0," + maxDecimalDigits + "})?"
            )) {
                // A rejected deletion returns the removed text, which keeps it in place. A
                // rejected insertion returns "", which discards it. Returning null accepts the
                // edit unchanged.
                if (source.length() == 0)
                    return dest.subSequence(dstart, dend);
                return "";
            }
            return null;
        }
    }

}
