/*
 * Configures a general text-entry form field from its JSON definition and answers the base
 * widget's lookups for it. The constructor copies many optional keys into string fields, reads
 * torque keys only for the DMTorque subtype, and finally runs a numeric range check through the
 * FieldValidator held in converter. Choices come from newline-separated text or a list; a
 * non-empty list changes the type number and makes prompt text a localized list that reports back
 * through ListLocaleView. Value handling layers default text, decimal-comma replacement and unit
 * suffixes over the base value, and getValueOrDefault, getSavedIds and onPrepare all build on
 * these rules.
 */
package app.form;

import android.text.TextUtils;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.validation2.FieldValidator;
import app.validation.ElementInfo;
import app.util.AppUtils2;
import app.locale.BasicLocalizedList;
import app.locale.LocalizedSetting;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.forms.CacheProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class TextFieldWidget extends Widget implements  LocalizedSetting.ListLocaleView {
    private String choicesText;
    /**
     * Kept in step with choicesText by setChoicesText: one entry per newline-separated line, and
     * empty when the text is blank.
     */
    private List<String> choices = new ArrayList<>();
    /**
     * Applied by setValue when a blank value is set and by onPrepare when the current value is
     * empty.
     */
    protected String defaultText;

    /**
     * Changed only when the JSON has multi_sylvac, and true only for the exact string "1".
     */
    private boolean multiSylvac = false;

    protected String caseType;
    /**
     * Appended after a single space to a non-blank value in getValueOrDefault.
     */
    protected String unit;
    private String minLength;
    /**
     * Compared as strings against "1" and "2" in the prompt, type-number and display logic. The
     * constructor defaults allowBarcode to "2" and allowKeyboard to "1".
     */
    private String allowBarcode;
    protected String allowMultiline;
    private String allowKeyboard;

    private String autoCaps;

    private String maxLength;
    protected String placeHolder2;

    protected String mask;

    private String inputType;

    private String verificationStatus;
    private String widgetLayout;

    private String onValueEdit;

    private String deltaSlope;

    private String extensionLength;

    private String failureFlag;

    private String failureType;

    private String highLimit;

    private String lowLimit;

    private String wrenchSize;

    private String algorithm;

    private String nominalValue;

    private String rotation;

    private String startThreshold;

    private String promptType;

    private String reasonableHighLimit;

    private String reasonableLowLimit;

    private String labelType;

    private String widgetType;

    private String highSpecificationLimit;

    private String lowerSpecificationLimit;

    private String nominal;

    private String submitWithoutVerification;

    private String maxDecimal;

    private String textFieldScript;


    private String maxNumber;
    private String minNumber;

    private String pendingValue = "";
    private boolean verificationDone = false;

    /**
     * converter is assigned before any parsing because attachNumericInput, the last step, casts
     * and uses it. A JSONException from any getString here skips every assignment after it,
     * including the defaults set through optString.
     */
    public TextFieldWidget(JSONObject json) {
        super(json);
        converter = new FieldValidator();
        try {
            if (json.has("input_type")) {
                setInputType(json.getString("input_type"));
            }
            if (json.has("min_length")) {
                setMinLength(json.getString("min_length"));
            }

            if (json.has("max_length")) {
                setMaxLength(json.getString("max_length"));
            }

            if (json.has("max_decimal")) {
                setMaxDecimal(json.getString("max_decimal"));
            }
            if (json.has("min_number")) {
                setMinNumber(json.getString("min_number"));
            }

            if (json.has("max_number")) {
                setMaxNumber(json.getString("max_number"));
            }
            if (json.has("auto_caps")) {
                setAutoCaps(json.getString("auto_caps"));
            }
            // optString inside the has check turns a non-string value, such as an array, into its
            // JSON text, which is then split by lines like any other choice text.
            if (json.has("choices")) {
                setChoicesText(json.optString("choices", ""));
            }
            // These fallbacks keep allowBarcode and allowKeyboard non-null after construction,
            // which matters because getPromptResourceId and getTypeNameResourceId call equals on
            // them directly.
            setAllowBarcode(json.optString("allow_barcode", "2"));
            setAllowKeyboard(json.optString("allow_keyboard", "1"));
            // With no fallback argument, optString yields an empty string for an absent key, so
            // these fields end up empty rather than null.
            allowMultiline = json.optString("allow_multiline");
            caseType = json.optString("case");

            defaultText = json.optString("default_text");

            placeHolder2 = json.optString("place_holder");
            unit = json.optString("unit");

            mask = json.optString("mask");

            // Verification status starts as NOT_DONE unless the definition says otherwise. The
            // separate verificationDone flag is not touched here and stays false.
            setVerificationStatus(json.optString("verification_status","NOT_DONE"));
            setSubmitWithoutVerification(json.optString("submit_without_verification","2"));
            // An absent layout becomes empty text. In getTypeNameResourceId that matches neither
            // "one_line" nor "two_line" and falls through to the final branch.
            setWidgetLayout(json.optString("widget_layout",""));
            setOnValueEdit(json.optString("onValueEdit",""));
            setTextFieldScript(json.optString("text_field_script",""));


            setReasonableHighLimit(json.optString("reasonable_high_limit",""));

            setHighSpecificationLimit(json.optString("high_specification_limit",""));
            setNominal(json.optString("nominal",""));
            setLowerSpecificationLimit(json.optString("lower_specification_limit",""));
            setReasonableLowLimit(json.optString("reasonable_low_limit",""));
            setWidgetType(json.optString("widget_type",""));
            setPromptType(json.optString("prompt_type", ""));
            setLabelType(json.optString("label_type",""));
            setNominalValue(json.optString("nominal_val",""));
            setLowLimit(json.optString("low_limit",""));
            setHighLimit(json.optString("high_limit",""));
            setFailureFlag(json.optString("failure_flag",""));
            setFailureType(json.optString("failure_type",""));

            // The subtype test is case-insensitive, so "dmtorque" and "DMTORQUE" both match; the
            // OCR, sylvac and TeGamTemperature checks elsewhere follow the same pattern.
            if (getSubType().equals("DMTorque") || getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))) {
                if (json.has("wrench_size")) {
                    setWrenchSize(json.optString("wrench_size",""));
                }
                if (json.has("algorithm")) {
                    setAlgorithm(json.optString("algorithm",""));
                }
                if (json.has("rotation")) {
                    setRotation(json.optString("rotation",""));
                }
                if (json.has("delta_slope")) {
                    setDeltaSlope(json.optString("delta_slope",""));
                }
            // These two keys are still inside the DMTorque block, so every other subtype leaves
            // startThreshold and extensionLength null.
            if (json.has("start_threshold")) {
                setStartThreshold(json.optString("start_threshold",""));
            }
            if (json.has("extension_length")) {
                setExtensionLength(json.optString("extension_length",""));
            }
            }

            if (json.has("multi_sylvac")) {
                setMultiSylvac(json.optString("multi_sylvac","2").equals("1"));
            }

            // Runs after every setter because it reads the input type and both failure fields
            // assigned above.
            attachNumericInput();
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


    /**
     * Maps the input type to an icon. Null or any unlisted type, including "number", gets the
     * plain text-field icon.
     */
    private int drawableForInputType(String inputType) {
        if ("email".equals(inputType)) {
            return R.drawable.ic_widget_text_field_email;
        }
        if ("numeric".equals(inputType)) {
            return R.drawable.ic_widget_text_field_numeric;
        }
        if ("decimal".equals(inputType)) {
            return R.drawable.ic_widget_text_field_decimal;
        }
        if ("phone".equals(inputType)) {
            return R.drawable.ic_widget_text_field_phone;
        }
        if ("address".equals(inputType)) {
            return R.drawable.ic_widget_text_field_address;
        }
        return R.drawable.ic_text_field;
    }

    /**
     * Applies only to numeric, number or decimal input with both failure fields blank. The current
     * value goes to checkNumericRange first, and validateTextboxRange runs only when that check
     * returns false.
     */
    private void attachNumericInput() {
        if (getInputType() != null &&
                (
                        getInputType().equals("numeric") ||
                        getInputType().equals("number")  ||
                        getInputType().equals("decimal")
                )
                && AppUtils2.isBlank(failureFlag)
                && AppUtils2.isBlank(failureType)) {
            if (converter instanceof FieldValidator) {
                if (!((FieldValidator) converter).checkNumericRange(getValue(), this, new ElementInfo())) {
                    ((FieldValidator) converter).validateTextboxRange(this);
                }
            }
        }
    }

    @Override
    public int getPromptResourceId() {
        // Keyboard "2" with barcode "1" gives the scanner prompt. Every other combination,
        // including unexpected flag values, returns the full-name prompt.
        if (getAllowKeyboard().equals("2") && getAllowBarcode().equals("1")) {
            return R.string.tvPromptMainWidgetBarcodeScannerFrag;
        } else if (getAllowKeyboard().equals("1")) {
            if (getAllowBarcode().equals("2")) {
                return R.string.tap_here_to_enter_full_name;
            }
        }
        return R.string.tap_here_to_enter_full_name;
    }

    /**
     * Replaces rather than appends, because the list is cleared first; blank text leaves no
     * choices. Example: "Red\nGreen\n" gives two entries, since split drops trailing empty
     * strings, while "Red\n\nGreen" gives three with an empty middle one.
     */
    public void setChoicesText(String choicesText) {
        this.choicesText = choicesText;
        choices.clear();
        if (!AppUtils2.isBlank(choicesText)) {
            String[] choices = choicesText.split("\n");
            this.choices.addAll(Arrays.asList(choices));
        }
    }

    @Override
    public int getTypeNameResourceId(boolean isV1) {
        // Branch order settles overlaps. DMTorque beats a choice list, a choice list beats the
        // other subtypes, and the layout and flag rules below apply only when none of these match.
        if (getSubType().equals("DMTorque") || getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))){
            return 47;
        } else if (choices.size() > 0) {
            return 16;
        } else if (getSubType().equals("OCR") || getSubType().toLowerCase(Locale.ROOT).equals("OCR".toLowerCase(Locale.ROOT))) {
            return 44;
        } else if (getSubType().equals("sylvac") || getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))) {
            return 46;
        } else if (getSubType().equals("TeGamTemperature") || getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))) {
            return 48;

        } else if (getAllowBarcode().equals("1") && getAllowKeyboard().equals("2") && getWidgetLayout().equals("one_line")) {
            // On one_line: barcode "1" with keyboard "2" gives 40, barcode "1" with any other
            // keyboard gives 39, and no barcode gives 33.
            return 40;
        } else if (getAllowBarcode().equals("1") && getWidgetLayout().equals("one_line")) {
            return 39;
        } else if (getAllowBarcode().equals("1") && getWidgetLayout().equals("two_line") && isV1) {
            return 16;
        } else if (getWidgetLayout().equals("one_line")) {
            return 33;
        }
       else if (getWidgetLayout().equals("two_line") && getAllowKeyboard().equals("2")) {
           return 16;
        } else if (!isV1 && getWidgetLayout().equals("two_line")) {
            return 16;
        } else {
            // Reached by any layout other than one_line and two_line, and by a V1 two_line field
            // whose barcode is not "1" and keyboard is not "2". Example: an empty layout gives 101
            // when isV1 and 16 otherwise.
            return isV1 ? 101 : 16;
        }
    }

    /**
     * The base value is set first and may then be overwritten. A blank value becomes defaultText,
     * which is also written to the form object cache under formId and the identifier. Decimal
     * input has commas turned into points, so "3,5" is stored as "3.5". Anything else is set again
     * unchanged, and a blank value with no default text stays as given.
     */
    @Override
    public void setValue(String value) {
        super.setValue(value);
        if (AppUtils2.isBlank(value)) {
            if (!AppUtils2.isBlank(defaultText)) {
                super.setValue(defaultText);
                CacheProvider.getFormObjectCache().setValue(formId, getIdentifier(), getDefaultText());

            }
        } else if (!AppUtils2.isBlank(getInputType()) && getInputType().equals("decimal")) {
            super.setValue(value.replace(",","."));

        } else {
            super.setValue(value);
        }
    }

    public String getMaxDecimal() {
        // Null, empty or whitespace-only text falls back to "2"; any other text is returned as
        // stored, without parsing.
        if(maxDecimal == null ||
                TextUtils.isEmpty(maxDecimal.trim())) {
            return "2";
        }

        return maxDecimal;
    }


    @Override
    public int getIconResourceId() {
        // Type checks come before subtype checks, so a label or prompt widget keeps its own icon
        // whatever its subtype. Only after the four subtypes does the input type choose the icon.
        if ("label-widget".equals(getType())) {
            return R.drawable.ic_widget_label;
        }
        if ("prompt-widget".equals(getType())) {
            return R.drawable.ic_widget_prompt;
        }
        if (getSubType().equals("OCR") || getSubType().toLowerCase(Locale.ROOT).equals("OCR".toLowerCase(Locale.ROOT))) {
            return R.drawable.ic_ocr;
        } else if (getSubType().equals("sylvac") || getSubType().toLowerCase(Locale.ROOT).equals("sylvac".toLowerCase(Locale.ROOT))) {
            return R.drawable.sylvac;
        } else if (getSubType().equals("DMTorque") || getSubType().toLowerCase(Locale.ROOT).equals("DMTorque".toLowerCase(Locale.ROOT))) {
            return R.drawable.dmtorque;
        } else if (getSubType().equals("TeGamTemperature") || getSubType().toLowerCase(Locale.ROOT).equals("TeGamTemperature".toLowerCase(Locale.ROOT))) {
            return R.drawable.icon_temperature;
        }
        return drawableForInputType(getInputType());
    }

    @Override
    public void setListValues(List<String> items) {
        // Joined with newlines so setChoicesText splits it back. An item that itself contains a
        // newline becomes several choices.
        setChoicesText(TextUtils.join("\n", items));
    }

    /**
     * Example: value "12" with unit "kg" gives "12 kg". With a blank value the fallbacks are tried
     * in order: default text (V1 only), placeholder (V1 only), the scanner string from resources
     * when allowBarcode is "1", and otherwise the blank value itself.
     */
    @Override
    public String getValueOrDefault(boolean isV1) {
        String value = getValue();
        String unit = getUnit();
        String defaultValue = getValue();
        if (!AppUtils2.isBlank(getValue())) {
            if (!AppUtils2.isBlank(getUnit())) {
                value += " " + unit;
            }
        } else if (!AppUtils2.isBlank(getDefaultText()) && isV1) {
            value = getDefaultText();
        }else if (!AppUtils2.isBlank(getPlaceHolder2()) && isV1) {
            value = getPlaceHolder2();
        }else if("1".equals(getAllowBarcode())) {
            value = Axonator.getContext().getString(R.string.tvActualTextWidgetBarcodeScanner);
        }else {
            value = defaultValue;
        }
        return value;
    }

    @Override
    public void onPrepare(ElementState state, PropertyCache cache) {
        // An empty value is filled with the default text both on the widget, through setValue, and
        // in the element state. The default is registered in the property cache whenever it is
        // present, even when a value already exists, and that entry is keyed by widgetId rather
        // than formId.
        if (TextUtils.isEmpty(getValue()) && !TextUtils.isEmpty(getDefaultText())) {
            setValue(getDefaultText());
            state.setValue(formId, getIdentifier(), getDefaultText());
        }

        if (!TextUtils.isEmpty(getDefaultText())) {
            cache.setDefaultValue(widgetId, getIdentifier(), getDefaultText());
        }
    }

    @Override
    public void initPromptText(JSONObject json) {
        // Only a non-empty choice list builds the localized list from the prompt, help text,
        // choice text and their multi-language objects, passing this widget as its ListLocaleView.
        // Otherwise the base prompt setup runs.
        if (getChoices().size() > 0) {
            localizedSetting = new BasicLocalizedList(getPrompt(), json.optJSONObject("prompt_ml"), json.optString("help_text"), json.optJSONObject("help_text_ml"), getChoicesText(), json.optJSONObject("choices_ml"), this);
        } else {
            super.initPromptText(json);
        }
    }

    @Override
    public String getSavedIds() {
        // Uses the non-V1 rules. A blank field gives "-" unless allowBarcode is "1", in which case
        // the scanner string comes back; a filled field gives the value plus any unit.
        return getValueOrDefault(false)!= null && !getValueOrDefault(false).equals("") ? getValueOrDefault(false) : "-";
    }

    public void setVerificationDone(boolean verificationDone) {
        this.verificationDone = verificationDone;
    }

    public void setDeltaSlope(String deltaSlope) {
        this.deltaSlope = deltaSlope;
    }

    public void setExtensionLength(String extensionLength) {
        this.extensionLength = extensionLength;
    }

    public void setFailureFlag(String failureFlag) {
        this.failureFlag = failureFlag;
    }

    public void setFailureType(String failureType) {
        this.failureType = failureType;
    }

    public String getAllowBarcode() {
        return allowBarcode;
    }

    public void setHighLimit(String highLimit) {
        this.highLimit = highLimit;
    }

    public String getAllowKeyboard() {
        return allowKeyboard;
    }

    public void setInputType(String inputType) {
        this.inputType = inputType;
    }

    public String getAllowMultiline() {
        return allowMultiline;
    }

    public void setLowerSpecificationLimit(String lowerSpecificationLimit) {
        this.lowerSpecificationLimit = lowerSpecificationLimit;
    }

    public String getAutoCaps() {
        return autoCaps;
    }

    public void setLabelType(String labelType) {
        this.labelType = labelType;
    }

    public List<String> getChoices() {
        return choices;
    }

    public void setLowLimit(String lowLimit) {
        this.lowLimit = lowLimit;
    }

    public String getChoicesText() {
        return choicesText;
    }

    public void setMaxDecimal(String maxDecimal) {
        this.maxDecimal = maxDecimal;
    }

    public String getDefaultText() {
        return defaultText;
    }

    public void setMaxLength(String maxLength) {
        this.maxLength = maxLength;
    }

    public String getDeltaSlope() {
        return deltaSlope;
    }

    public void setMaxNumber(String maxNumber) {
        this.maxNumber = maxNumber;
    }

    public String getExtensionLength() {
        return extensionLength;
    }

    public void setMinLength(String minLength) {
        this.minLength = minLength;
    }

    public String getFailureFlag() {
        return failureFlag;
    }

    public void setMinNumber(String minNumber) {
        this.minNumber = minNumber;
    }

    public String getFailureType() {
        return failureType;
    }

    public void setMultiSylvac(boolean multiSylvac) {
        this.multiSylvac = multiSylvac;
    }

    public String getHighLimit() {
        return highLimit;
    }

    public void setNominal(String nominal) {
        this.nominal = nominal;
    }

    public void setNominalValue(String nominalValue) {
        this.nominalValue = nominalValue;
    }

    public String getInputType() {
        return inputType;
    }

    public void setOnValueEdit(String onValueEdit) {
        this.onValueEdit = onValueEdit;
    }

    public String getLowerSpecificationLimit() {
        return lowerSpecificationLimit;
    }

    public void setPromptType(String promptType) {
        this.promptType = promptType;
    }

    public String getLabelType() {
        return labelType;
    }

    public void setReasonableHighLimit(String reasonableHighLimit) {
        this.reasonableHighLimit = reasonableHighLimit;
    }

    public String getLowLimit() {
        return lowLimit;
    }

    public void setReasonableLowLimit(String reasonableLowLimit) {
        this.reasonableLowLimit = reasonableLowLimit;
    }

    public String getMask() {
        return mask;
    }

    public void setRotation(String rotation) {
        this.rotation = rotation;
    }

    public void setStartThreshold(String startThreshold) {
        this.startThreshold = startThreshold;
    }

    public String getMaxLength() {
        return maxLength;
    }

    public void setSubmitWithoutVerification(String submitWithoutVerification) {
        this.submitWithoutVerification = submitWithoutVerification;
    }

    public String getMaxNumber() {
        return maxNumber;
    }

    public void setTextFieldScript(String textFieldScript) {
        this.textFieldScript = textFieldScript;
    }

    public String getMinLength() {
        return minLength;
    }

    public void setHighSpecificationLimit(String highSpecificationLimit) {
        this.highSpecificationLimit = highSpecificationLimit;
    }

    public String getMinNumber() {
        return minNumber;
    }

    public void setPendingValue(String pendingValue) {
        this.pendingValue = pendingValue;
    }

    public String getNominalValue() {
        return nominalValue;
    }

    public void setVerificationStatus(String verificationStatus) {
        this.verificationStatus = verificationStatus;
    }

    public String getOnValueEdit() {
        return onValueEdit;
    }

    public void setWidgetLayout(String widgetLayout) {
        this.widgetLayout = widgetLayout;
    }

    public String getPlaceHolder2() {
        return placeHolder2;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

    public String getPromptType() {
        return promptType;
    }

    public void setWrenchSize(String wrenchSize) {
        this.wrenchSize = wrenchSize;
    }

    public String getReasonableHighLimit() {
        return reasonableHighLimit;
    }

    public String getReasonableLowLimit() {
        return reasonableLowLimit;
    }

    public String getRotation() {
        return rotation;
    }

    public String getStartThreshold() {
        return startThreshold;
    }

    public String getCaseType() {
        return caseType;
    }

    public String getTextFieldScript() {
        return textFieldScript;
    }

    public String getHighSpecificationLimit() {
        return highSpecificationLimit;
    }

    public String getUnit() {
        return unit;
    }

    public String getPendingValue() {
        return pendingValue;
    }

    public String getVerificationStatus() {
        return verificationStatus;
    }

    public String getWidgetLayout() {
        return widgetLayout;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public String getWrenchSize() {
        return wrenchSize;
    }

    public boolean isVerificationDone() {
        return verificationDone;
    }

    public boolean isMultiSylvac() {
        return multiSylvac;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public void setAllowBarcode(String allowBarcode) {
        this.allowBarcode = allowBarcode;
    }

    public void setAllowKeyboard(String allowKeyboard) {
        this.allowKeyboard = allowKeyboard;
    }

    public void setAutoCaps(String autoCaps) {
        this.autoCaps = autoCaps;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
