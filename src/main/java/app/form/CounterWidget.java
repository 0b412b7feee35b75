/*
 * Counter form widget whose only own setting is height from the definition JSON, 0 when absent; it
 * has no icon and returns -1 for the icon id.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONObject;

public class CounterWidget extends Widget {

    @Override
    public int getIconResourceId() {
        return -1;
    }

    private int height;

    public CounterWidget(JSONObject attViewDefine) {
        super(attViewDefine);
        this.height = attViewDefine.optInt("height",0);
    }


    @Override
    public int getPromptResourceId() {
	return R.string.counter_default_text_tap_here_to_set;
    }

    @Override
    public int getTypeNameResourceId(boolean mvOnly) {
	return 29;
    }

    public int getHeight() {
	return height;
    }
}
