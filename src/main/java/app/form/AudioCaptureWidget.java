/*
 * Builds an audio-capture form field from its JSON definition. The recording limit and capture
 * type are kept as text, and the "values" entry is reduced to a file name through a helper. The
 * rest of the class answers the base widget's fixed lookups: prompt string, icon, a constant type
 * number, and "NA" for saved ids whatever was captured.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;

public class AudioCaptureWidget  extends Widget {
    private String maxRecordingTime;
    private String captureType;
    private String values;

    public AudioCaptureWidget(JSONObject json) {
        super(json);
        try {
            if (json.has("max_recording_time")) {
                setMaxRecordingTime(json.getString("max_recording_time"));
            }
            if (json.has("capture_type")) {
                setCaptureType(json.getString("capture_type"));
            }
            // optString gives an empty string instead of throwing when "values" is absent. This
            // line is skipped only when one of the getString calls above throws.
            values = AppUtils2.getFileNameFromJson(json.optString("values"));
        } catch (JSONException je) {
            je.printStackTrace();
        }

    }

    @Override
    public int getPromptResourceId() {
        return R.string.tvPromptMainWidgetVideoCapture;
    }

    @Override
    public int getTypeNameResourceId(boolean isV1) {
        return 1;
    }

    public String getValues() {
        return values;
    }

    public void setCaptureType(String captureType) {
        this.captureType = captureType;
    }

    public void setMaxRecordingTime(String maxRecordingTime) {
        this.maxRecordingTime = maxRecordingTime;
    }
    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_audiocapture;
    }

    @Override
    public String getSavedIds() {
        return "NA";
    }
}
