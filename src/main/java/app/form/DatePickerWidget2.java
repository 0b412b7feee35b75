/*
 * Defines a date-picker form widget built from a JSON description. The constructor hands the JSON
 * to Widget, installs a NoOpValidator as the converter, and copies a non-blank gh_sub_type into
 * the sub-type. The overrides then return fixed prompt, type-name, saved-id and icon values.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

import app.util.AppUtils2;
import app.validation2.NoOpValidator;

public class DatePickerWidget2 extends Widget {

    public static String EXPAND_ACTION = "expand";

    public DatePickerWidget2(JSONObject widgetJson) {
        super(widgetJson);
        this.converter = new NoOpValidator();

        // Any exception while reading gh_sub_type is printed and swallowed. The widget is still
        // built, with its sub-type left as Widget set it.
        try {
            if (widgetJson.has("gh_sub_type")) {
                String subType = widgetJson.getString("gh_sub_type");

                if (!AppUtils2.isBlank(subType)) {
                    this.setSubType(subType);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public int getPromptResourceId() {
        return R.string.tvActualTextWidgetDatePicker;
    }

    @Override
    public int getTypeNameResourceId(boolean singular) {
        return 20;
    }


    @Override
    public String getSavedIds() {
        return "NA";
    }

    @Override
    public int getIconResourceId() {
        return -1;
    }


}
