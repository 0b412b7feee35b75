/*
 * Stopwatch form element built from a JSON entry. The base Widget reads the common keys, and this
 * class adds the allow_pause string. The saved value is the widget's value, or "-" when there is
 * none. The pause label is held but only set through its setter.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StopwatchElement extends Widget {

    private String allowPause;
    private String pauseLabel;

    public StopwatchElement(JSONObject entry) {
        super(entry);
        // getString throws when "allow_pause" is absent or null; the trace is printed, allowPause
        // stays null and construction still finishes.
        try {
            setAllowPause(entry.getString("allow_pause"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getSavedIds() {
        // A null or empty value is saved as "-" so the saved text is never blank.
        if(getValueOrDefault(false) != null && !getValueOrDefault(false).equals("")){
            return getValueOrDefault(false);
        }
        return "-";
    }

    @Override
    public int getPromptResourceId() {
        return R.string.stopwatch_default_text_tap_here;
    }

    @Override
    public int getTypeNameResourceId(boolean isOdk) {
        return 13;
    }

    public String getAllowPause() {
        return allowPause;
    }

    public String getPauseLabel() {
        return pauseLabel;
    }

    public void setAllowPause(String allowPause) {
        this.allowPause = allowPause;
    }

    public void setPauseLabel(String pauseLabel) {
        this.pauseLabel = pauseLabel;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_stopwatch;
    }
}
