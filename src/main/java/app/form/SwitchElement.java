/*
 * Yes/no switch element whose stored value is "1" or "0". The default is "1" only when the JSON
 * default_value is 1, and a missing key counts as 2, giving "0". Blank values written through
 * setValue, or empty values found in the job state by onPrepare, are replaced by that default. The
 * display and saved text is "Yes" for "1" and "No" for any other non-null value.
 */
package app.form;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.util.AppUtils2;

public class SwitchElement extends Widget {

    private String defaultValue;

    public SwitchElement(JSONObject entry) {

        super(entry);

        defaultValue = entry.optInt("default_value", 2) == 1 ? "1" : "0";
    }
    
    @Override
	public void setValue(String value) {
    	// The base setter runs first, then a blank value is overwritten with the default, so a
    	// blank value is never left stored through this path.
    	super.setValue(value);
		if (AppUtils2.isBlank(value)) {
			super.setValue(defaultValue);
		}
	}

    @Override
    public String getValueOrDefault(boolean isPrint) {
        String value = getValue();
        // Only null falls back to the prompt string; any non-null value other than "1", including
        // an empty one, shows "No".
        return value != null ?
                "1".equals(value) ? "Yes" : "No" :
                Axonator.getContext().getString(R.string.switch_default_text);
    }

    @Override
    public void onPrepare(ElementState state, PropertyCache cache){
        // Fills the default into the shared state only when no value is stored there yet, so an
        // existing answer is kept.
        if(state.getValue(formId, getIdentifier()).equals("")){
            state.setValue(formId, getIdentifier(), defaultValue);
        }
    }

    @Override
    public int getPromptResourceId() {
        return R.string.switch_default_text;
    }

	@Override
	public int getTypeNameResourceId(boolean isOdk) {
		// ODK forms use a different type code than native forms.
		if (isOdk) {
			return 103;
		} else {
			return 15;
		}
	}

    @Override
    public int getIconResourceId() {
		return R.drawable.ic_yes_no_widget;
    }

    @Override
    public String getSavedIds() {
        // The saved text is the same Yes/No display text, not the raw "1" or "0".
        return getValueOrDefault(false);
    }
}
