/*
 * Holds a form widget whose value is computed: it reads its computation, output type and unit from
 * JSON and shows the value followed by the unit. Validation uses a number validator instead of the
 * base one.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;
import app.validation.Converter;
import app.validation2.NumberRequiredValidator;
import app.validation2.RequiredValidator;

public class ComputedValueWidget extends Widget {
    private String computation;
    private String outputType;
    private String unit;
    protected Converter valueCalculator = new RequiredValidator();

    public ComputedValueWidget(JSONObject widget) {
        super(widget);
        // Replaces the base RequiredValidator with a number validator, which validate() uses.
        converter = new NumberRequiredValidator();
        try {

            if (widget.has("computation")) {
                setComputation(widget.getString("computation"));
            }
            if (widget.has("output_type")) {
                setOutputType(widget.getString("output_type"));
            }

            // "unit" is read with getString, so a missing key throws and leaves unit null; the
            // computation and output type are already set by then.
            setUnit(widget.getString("unit"));


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getUnit() {
        return unit;
    }


    public void setComputation(String computation) {
        this.computation = computation;
    }

    public void setOutputType(String outputType) {
        this.outputType = outputType;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public String getValueOrDefault(boolean withUnit) {
        String displayText = "";
        // A blank unit shows the bare value; otherwise a value "12.5" with unit "kg" shows "12.5
        // kg".
        if (AppUtils2.isBlank(getUnit())) {
            displayText = getValue();
        } else {
            displayText = getValue() + " " + getUnit();
        }
        return displayText;
    }

    @Override
    public String getSavedIds() {
        // Falls back to "-" when the shown text is empty.
        return getValueOrDefault(false) != null && !getValueOrDefault(false).equals("") ? getValueOrDefault(false) : "-";
    }
    @Override
    public int getPromptResourceId() {
        return R.string.tvPromptMainWidgetComputedValue;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_computedvalue;
    }

    @Override
    public int getTypeNameResourceId(boolean asInput) {
        // The same code is returned whatever asInput is.
        return 6;
    }
}
