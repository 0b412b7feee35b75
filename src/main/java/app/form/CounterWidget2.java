/*
 * Holds a counter widget that keeps a unit from its JSON and shows the value followed by that
 * unit, such as "4 pcs".
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

import app.util.AppUtils2;

public class CounterWidget2 extends Widget {

    protected String unit;

    public CounterWidget2(JSONObject widget) {
        super(widget);
        // optString gives "" for a missing key, so unit is non-null after construction.
        unit = widget.optString("unit");
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }


    @Override
    public int getPromptResourceId() {
        return R.string.counter_default_text_tap_here_to_set;
    }

    @Override
    public String getValueOrDefault(boolean withUnit) {
        String value = getValue();

        String displayText = value;

        // The unit is appended only to a non-blank value, and a blank value is shown unchanged; a
        // blank unit still leaves a trailing space, as in "4 ".
        if (!AppUtils2.isBlank(value)) {

            String unit = getUnit();

            displayText = value + " " + unit;
        }

        return displayText;
    }

    @Override
    public int getTypeNameResourceId(boolean asInput) {

        // Input mode uses 102 and every other mode uses 7.
        if (asInput) {
            return 102;
        }
        return 7;
    }

    @Override
    public String getSavedIds() {
        return getValueOrDefault(false) != null && !getValueOrDefault(false).equals("") ? getValueOrDefault(false) : "-";
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_counter;
    }
}
