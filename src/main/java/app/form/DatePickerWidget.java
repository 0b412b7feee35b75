/*
 * Holds a date or time picker widget: its JSON gives the picker type, the range labels, the
 * layout, a display format and optional choices. getValueOrDefault formats the stored value by
 * picker type and falls back to the raw value whenever formatting gives blank text. When choices
 * exist, initPromptText puts them in a BasicLocalizedList that localizeDate depends on.
 */
package app.form;

import android.text.TextUtils;

import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.locale.BasicLocalizedList;
import app.locale.LocalizedSetting;
import app.util.AppUtils2;
import app.validation2.DateRangeValidator;

public class DatePickerWidget extends Widget implements LocalizedSetting.ListLocaleView {

    private String allowedDates;

    private String toDateLabel;

    private String fromDateLabel;

    private String datePickerType;

    private String timeZoneType;

    private String widgetLayout;

    private String displayDateFormat;

    private String choices;
    private List<String> choiceLines = new ArrayList<>();

    public DatePickerWidget(JSONObject widget) {
        super(widget);
        try {


            // The converter is set first inside the try, so the date range validator is in place
            // even if a later read throws.
            converter = new DateRangeValidator();
            // The three keys read with getString must be present; a missing one throws, and every
            // later setting keeps its default, which is null for these strings.
            setToDateLabel(widget.getString("to_date_label"));
            setFromDateLabel(widget.getString("from_date_label"));
            setDatePickerType(widget.getString("date_picker_type"));

            if (widget.has("time_zone_type")) {
                setTimeZoneType(widget.getString("time_zone_type"));
            }

            if (widget.has("allowed_dates")) {
                setAllowedDates(widget.getString("allowed_dates"));
            }

            // A missing widget_layout or display_date_format becomes "".
            setWidgetLayout(widget.optString("widget_layout", ""));
            setDisplayDateFormat(widget.optString("display_date_format", ""));
            setChoices(widget.optString("choices", ""));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public String getFromDateLabel() {
        return fromDateLabel;
    }

    public String getToDateLabel() {
        return toDateLabel;
    }

    public String getDatePickerType() {
        return datePickerType;
    }

    public String getWidgetLayout() {
        return widgetLayout;
    }

    public String getDisplayDateFormat() {
        return displayDateFormat;
    }

    public void setAllowedDates(String allowedDates) {
        this.allowedDates = allowedDates;
    }


    public void setFromDateLabel(String fromDateLabel) {
        this.fromDateLabel = fromDateLabel;
    }

    public void setToDateLabel(String toDateLabel) {
        this.toDateLabel = toDateLabel;
    }

    public void setDatePickerType(String datePickerType) {
        this.datePickerType = datePickerType;
    }

    public void setTimeZoneType(String timeZoneType) {
        this.timeZoneType = timeZoneType;
    }

    public void setWidgetLayout(String widgetLayout) {
        this.widgetLayout = widgetLayout;
    }

    public void setDisplayDateFormat(String displayDateFormat) {
        this.displayDateFormat = displayDateFormat;
    }

    /**
     * The choices text is stored and split into lines, so "Today\nTomorrow" gives two lines; blank
     * input leaves the list empty.
     */
    public void setChoices(String choices) {
        this.choices = choices;
        choiceLines.clear();
        if (!AppUtils2.isBlank(choices)) {
            String[] tokens = choices.split("\n");
            choiceLines.addAll(Arrays.asList(tokens));
        }
    }

    @Override
    public void setListValues(List<String> lines) {
        setChoices(TextUtils.join("\n", lines));
    }

    @Override
    public String getValueOrDefault(boolean withUnit) {
        String formattedStr = "";
        String value = getValue();
        if (!AppUtils2.isBlank(value)) {
            // The picker type decides the formatter; an unknown type shows the raw value.
            switch (getDatePickerType()) {
                case "date":
                    formattedStr = AppUtils2.isoDateToDisplayDate(value);
                    break;

                case "time":
                    formattedStr = AppUtils2.time24hToTime12h(value);
                    break;

                case "both":
                    // reformatDate12h can return null, which leaves the result "" so that the
                    // fallback below shows the raw value.
                    String reformatDate12h = AppUtils2.reformatDate12h(value);
                    if (reformatDate12h != null) {
                        // A display format, when one is set, re-formats the text from
                        // AppUtils2.DATE_TIME_12H_FORMAT.
                        if (!AppUtils2.isBlank(getDisplayDateFormat())) {
                            formattedStr = AppUtils2.reformatUpper(reformatDate12h, AppUtils2.DATE_TIME_12H_FORMAT, getDisplayDateFormat());
                        } else {
                            formattedStr = reformatDate12h;
                        }
                    }
                    break;

                case "date_range":
                    // A date range is stored as two ISO dates separated by a comma; any other
                    // number of parts formats to "" and falls back to the raw value.
                    String[] split = value.split(",");
                    if (split.length == 2) {
                        formattedStr = AppUtils2.isoDateToDisplayDate(split[0]) + " - " + AppUtils2.isoDateToDisplayDate(split[1]);
                    }
                    break;

                default:
                    formattedStr = value;
                    break;
            }

            // Whenever formatting gives blank text the raw value is shown, so a non-blank value
            // never shows as "".
            if (!AppUtils2.isBlank(value) && AppUtils2.isBlank(formattedStr)) {
                formattedStr = value;
            }
        }

        return formattedStr;
    }


    @Override
    public void initPromptText(JSONObject jsonObject) {
        // Choices go into a BasicLocalizedList with this widget as its ListLocaleView; the cast in
        // localizeDate depends on this branch having run.
        if (getChoiceLines().size() > 0) {
            localizedSetting = new BasicLocalizedList(getPrompt(), jsonObject.optJSONObject("prompt_ml"),
                    jsonObject.optString("help_text"), jsonObject.optJSONObject("help_text_ml"),
                    getChoices(), jsonObject.optJSONObject("choices_ml"), this);
        } else {
            super.initPromptText(jsonObject);
        }
    }

    public List<String> getChoiceLines() {
        return choiceLines;
    }

    public String getChoices() {
        return choices;
    }

    public String localizeDate(String savedValue) {
        return ((BasicLocalizedList) localizedSetting).reverseTranslate(savedValue);
    }

    @Override
    public String getSavedIds() {
        return getValueOrDefault(false) != null && !getValueOrDefault(false).equals("") ? getValueOrDefault(false) : "-";
    }

    @Override
    public int getPromptResourceId() {
        return R.string.tap_here_to_select_date;
    }

    @Override
    public int getTypeNameResourceId(boolean asInput) {

        // Only the layout decides the code here, and asInput is not read.
        if (getWidgetLayout().equals("one_line")) {
            return 32;
        } else {
            return 8;
        }
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_datepicker;
    }

}
