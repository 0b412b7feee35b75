/*
 * Form field that only passes its value through to the base widget. It adds a fixed prompt, icon
 * and type number, and reports saved ids as the base value-or-default text under the non-V1 rules.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

public class AutoNumberWidget extends Widget {

    public AutoNumberWidget(JSONObject json) {
        super(json);
    }

    @Override
    public int getPromptResourceId() {
        return R.string.tvPromptMainWidgetAutoNumberFrag;
    }

    @Override
    public int getTypeNameResourceId(boolean isV1) {
        return 26;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
    }


    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_autonumber;
    }

    @Override
    public String getSavedIds() {
        return getValueOrDefault(false);
    }
    /**
     * The prompt string is reused as the text shown when there is no data.
     */
    @Override
    public int getNoDataTextResourceId() {
        return R.string.tvPromptMainWidgetAutoNumberFrag;
    }

}
