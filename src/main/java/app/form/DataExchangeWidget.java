/*
 * Holds a data-exchange widget configured by a capture type, a setup name and a characteristic
 * name. The stored value is a JSON object that MeasurementResult parses, and its measured value is
 * what the widget shows. The capture type maps to a TriggerType, which getMode reports back as a
 * string. Validation uses SubmitOnlyRequiredValidator instead of the base one.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

import app.util.AppUtils2;
import app.validation2.SubmitOnlyRequiredValidator;

public class DataExchangeWidget extends Widget {

    private String triggerType;
    public String characteristicName;
    public String setupName;

    public DataExchangeWidget(JSONObject widget) {
        super(widget);

        String typeSource = widget.optString("capture_type");
        setTriggerType(typeSource);

        setSetupName(widget.optString("setup_name"));
        setCharacteristicName(widget.optString("characteristic_name"));

        // Set after the reads, so it replaces the converter chosen by the base class.
        converter = new SubmitOnlyRequiredValidator();
    }

    /**
     * fromValue switches on the string, so triggerType must be non-null; the constructor sets it
     * from "capture_type" ("" when absent).
     */
    public TriggerType getTriggerType() {
        return TriggerType.fromValue(triggerType);
    }

    public String getCharacteristicName() {
        return characteristicName;
    }

    public String getSetupName() {
        return setupName;
    }


    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setCharacteristicName(String characteristicName) {
        this.characteristicName = characteristicName;
    }

    public void setSetupName(String setupName) {
        this.setupName = setupName;
    }

    @Override
    public String getValueOrDefault(boolean withUnit) {
        String value = "";
        try {
            // Only a JSON object value is parsed; any other value, or any exception from
            // MeasurementResult, gives "".
            if (AppUtils2.isJsonObject(getValue())) {
                MeasurementResult results = new MeasurementResult(getValue());
                value = results.getMeasValue();
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        return value;
    }

    @Override
    public String getSavedIds() {
        // getValue() must be non-null here.
        return !getValue().isEmpty() ? getValue() : "-";
    }

    @Override
    public int getPromptResourceId() {
        return R.string.tvPromptWidgetDataExchange;
    }

    @Override
    public int getTypeNameResourceId(boolean asInput) {
        return 38;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_gageapplication;
    }

    @Override
    public String getMode() {
        // Returns the trigger's own string: capture_type "ontap" gives "ontap", while "" or an
        // unknown value gives "manual".
        return getTriggerType().value;
    }

    @Override
    public boolean isValueEmpty() {
        // Unlike the list widgets, only blank text counts as empty here.
        return AppUtils2.isBlank(getValue());
    }

    public enum TriggerType {
        MANUAL("manual"),
        ON_TAP("ontap"),
        ON_SUBMIT("onsubmit");

        public String value;

        TriggerType(String value) {
            this.value = value;
        }

        public static TriggerType fromValue(String triggerType) {
            // Any unrecognised string, including "", maps to MANUAL.
            switch (triggerType) {
                case "manual":
                    return MANUAL;

                case "ontap":
                    return ON_TAP;

                case "onsubmit":
                    return ON_SUBMIT;
                default:
                    return MANUAL;
            }
        }

    }
}
