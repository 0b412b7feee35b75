/*
 * Defines a submit button form widget that returns -1 for its prompt and icon resource and whose
 * value doubles as its parent GUID.
 */
package app.form;

import org.json.JSONObject;

public class SubmitButtonWidget extends Widget {

    public SubmitButtonWidget(JSONObject defaultObject) {
        super(defaultObject);
    }

    @Override
    public int getTypeNameResourceId(boolean printOptimized) {
        // Returns 28 whether or not the subtype is submit.
        if("submit".equals(this.getSubType())){
            return 28;
        } else {
            return 28;
        }

    }

    @Override
    public int getPromptResourceId() {
        return -1;
    }

    @Override
    public String getParentGuid() {
        return this.getValue();
    }

    @Override
    public int getIconResourceId() {
        return -1;
    }
}
