/*
 * Timestamp form field whose JSON definition sets when the time is captured, how it is displayed
 * and which layout it uses. The capture mode is kept as raw text and turned into the CaptureMode
 * enum on each read, so unknown text acts as ON_TAP, and getMode reports the enum's canonical
 * value. getValueOrDefault reformats the stored value with the configured date format, and
 * getSavedIds builds on that.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils2;

public class TimestampWidget extends Widget {
    private String captureMode;
    private String dateFormat;
    private String widgetLayout;
    @Deprecated
    private String legacyAllowChanging;

    public TimestampWidget(JSONObject json) {
        super(json);
        try {
            // capture_Mode, with that capitalization, is tried first, then mode, then "ontap".
            // Example: {"mode":"onopen"} gives ON_OPEN.
            setCaptureMode(json.optString("capture_Mode", json.optString("mode", CaptureMode.ON_TAP.value)));

            setDateFormat(json.optString("display_date_format", ""));
            setWidgetLayout(json.optString("widget_layout", ""));
            // getString throws when allow_changing is absent. Because this is the last step, the
            // fields above are already set and only legacyAllowChanging stays null.
            setLegacyAllowChanging(json.getString("allow_changing"));

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }


    @Override
    public String getValueOrDefault(boolean isV1) {
        // A blank value returns "" without calling the date conversion, and getSavedIds turns that
        // into "-".
        if (AppUtils2.isBlank(getValue())) {
            return "";
        } else {
            return AppUtils2.convertDateFormat(getValue(), getDateFormat());
        }
    }

    @Override
    public String getSavedIds() {
        return getValueOrDefault(false)!= null && !getValueOrDefault(false).equals("") ? getValueOrDefault(false) : "-";
    }

    @Override
    public int getPromptResourceId() {
        return R.string.timestamp_default_text_tap_here_to_get_timestamp;
    }

    @Override
    public int getTypeNameResourceId(boolean isV1) {
        // The constructor's empty-text default means a missing layout gives 17; only "one_line"
        // gives 37.
        if(getWidgetLayout().equals("one_line"))
            return 37;
        else
            return 17;
    }

    @Override
    public String getMode() {
        return getCaptureModeValue().value;
    }

    @Deprecated
    public String getLegacyAllowChanging() {
        return legacyAllowChanging;
    }

    @Deprecated
    public void setLegacyAllowChanging(String legacyAllowChanging) {
        this.legacyAllowChanging = legacyAllowChanging;
    }

    public CaptureMode getCaptureModeValue() {
        return CaptureMode.fromValue(captureMode);
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getWidgetLayout() {
        return widgetLayout;
    }

    public void setCaptureMode(String captureMode) {
        this.captureMode = captureMode;
    }
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public void setWidgetLayout(String widgetLayout) {
        this.widgetLayout = widgetLayout;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_timestamp;
    }

    public enum CaptureMode {
        ON_TAP("ontap"),
        ON_OPEN("onopen"),
        ON_SUBMIT("onsubmit");

        /**
         * Lowercase text as it appears in definitions, and what getMode returns.
         */
        public String value;

        CaptureMode(String value) {
            this.value = value;
        }

        /**
         * The default branch maps unknown text to ON_TAP, so no non-null input yields null. A null
         * argument still throws, as any switch on a null String does.
         */
        public static CaptureMode fromValue(String value) {
            switch (value) {
                case "onsubmit":
                    return ON_SUBMIT;
                case "onopen":
                    return ON_OPEN;
                case "ontap":
                    return ON_TAP;
                default:
                    return ON_TAP;
            }
        }
    }
}
