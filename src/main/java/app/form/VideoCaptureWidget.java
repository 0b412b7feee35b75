/*
 * Models a video capture widget from JSON. It keeps the maximum recording time and capture type as
 * strings and reduces the stored values to the result of AppUtils2.getFileNameFromJson. Its saved
 * output is always the text NA.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import app.util.AppUtils2;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoCaptureWidget extends Widget {
    private String maxRecordingTime;
    private String captureType;
    private String values;

    public VideoCaptureWidget(JSONObject jsonObject) {
        super(jsonObject);
        try {
            if(jsonObject.has("max_recording_time")) {
                this.setMaxRecordingTime(jsonObject.getString("max_recording_time"));
            }
            if(jsonObject.has("capture_type")) {
                this.setCaptureType(jsonObject.getString("capture_type"));
            }
            // optString gives an empty string when values is absent. This line runs after the two
            // optional keys, so a JSONException from either of them skips it and leaves values
            // null.
            this.values = AppUtils2.getFileNameFromJson(jsonObject.optString("values"));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    @Override
    public int getPromptResourceId() {
        return R.string.tvPromptWidgetCaptureGPS;
    }

    @Override
    public int getTypeNameResourceId(boolean printOptimized) {
        return 19;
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
        return R.drawable.ic_widget_videocapture;
    }

    @Override
    public String getSavedIds() {
        return "NA";
    }
}
