/*
 * Edits one form value as a date, a time, a combined date and time, or a date range, and offers an
 * optional list of preset choices that replaces those inputs when one is checked. refreshWidget
 * picks the visible inputs from the widget's picker type, loads the stored value into the text
 * fields and pickers, and seeds the year, month, day, hour and minute fields. User edits come back
 * through the picker listeners, the pop-up dialogs or choice toggles, and onValueChanged turns the
 * current state into one string for the value listener. In "both" mode the calendar view's date
 * and the time picker together carry the pending value, which is kept in selectedValue.
 */
package app.widget;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.form.DatePickerWidget;
import app.form.TextSizeUtils;
import app.model.Choice;
import app.ui2.CheckableChoiceAdapter2;
import app.ui2.CheckableViewHolder;
import app.util.AppUtils2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The fragment is itself the listener for clicks, the calendar, both inline pickers and choice
 * toggles, so each callback branches on the widget's picker type.
 */
public class DateTimePickerFragment extends BaseWidgetFragment<DatePickerWidget> implements View.OnClickListener, CalendarView.OnDateChangeListener, TimePicker.OnTimeChangedListener, CheckableViewHolder.CheckListener, DatePicker.OnDateChangedListener {

    /**
     * Combined date and time in DATE_TIME_12H_FORMAT, used only in "both" mode; it is the source
     * for the date text and for the value reported by onValueChanged.
     */
    private String selectedValue = "";

    /**
     * Created in registerCallbacks even when the widget is not valid, so onValueChanged and
     * refreshWidget can ask it for the checked item.
     */
    private CheckableChoiceAdapter2 choiceAdapter;
    TextView dateOneTitle;
    TextView timeTitle;
    TextView dateTwoTitle;
    EditText dateOneEdit;
    EditText timeOneEdit;
    EditText dateTwoEdit;
    CalendarView calendarView;
    TimePicker timePicker;
    DatePicker datePicker;
    Button dateOneButton;
    Button timeOneButton;
    Button dateTwoButton;

    /**
     * Seed values for the date and time dialogs and for datePicker.init; month is zero-based as
     * read from Calendar.MONTH, so 0 is January.
     */
    int day;
    int year;
    int 	month;
    int 	hour;
    int minute;
    private LinearLayout dateOneContainer;
    private LinearLayout timeContainer;
    private LinearLayout dateTwoContainer;
    private AxListWithEmptyView choiceList;
    /**
     * True while refreshWidget sets pickers in code, so picker callbacks in "date" and "time"
     * modes do not report a value during loading.
     */
    private boolean suppressCallbacks = false;

    /**
     * Only "date" and "time" push a new value from here; other types report their value through
     * other paths.
     */
    private void refreshOnSelection() {
        String type = widget.getDatePickerType();
        switch (type) {
            case "date":
            case "time":
                onValueChanged();
                break;
            default:
                break;
        }
    }


    /**
     * Build choice models and mark the selected one based on widget value.
     */
    private List<Choice> buildChoices() {
        // Each line of the choices text becomes one Choice, in the same order.
        final String[] allChoices = widget.getChoices().split("\n");
        final List<Choice> choices = new ArrayList<>();
        final String[] selected = getSelectedValues();

        for (String choice : allChoices) {
            Choice choiceObject = new Choice(choice);
            boolean isSelected = false;

            // getSelectedValues holds at most one entry, so a choice is checked only when its
            // value equals the whole stored value; if the choices text has duplicates, each copy
            // that matches is checked.
            for (String selectedChoice : selected) {
                if (choiceObject.getValue().equals(selectedChoice)) {
                    isSelected = true;
                    break;
                }
            }

            choiceObject.setSelected(isSelected);
            choices.add(choiceObject);
        }
        return choices;
    }

    private void hideDateOne() {
        dateOneContainer.setVisibility(View.GONE);
    }

    private void hideTimeOne() {
        timeContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the time container as well as both date containers, so a checked choice leaves only
     * the choice list on screen.
     */
    private void hideDateRange() {
        hideDateOne();
        hideTimeOne();
        dateTwoContainer.setVisibility(View.GONE);
    }

    private void hideCalendar() {
        calendarView.setVisibility(View.GONE);
        datePicker.setVisibility(View.GONE);
    }

    private boolean isMultiSelect() {
        return false;
    }

    /**
     * An empty stored value gives an empty array, so buildChoices checks no choice.
     */
    private String[] getSelectedValues() {
        if (!widget.getValue().equals("")) {
            return new String[] {widget.getValue()};
        }
        return new String[] {};
    }

    /**
     * If the text does not parse, the calendar and the year, month and day fields keep their
     * earlier values, which refreshWidget sets to today.
     */
    private void setCalendarDate(String strDate) {
        Date dateObject = AppUtils2.parseIsoDate(strDate);
        if (dateObject !=null) {
            calendarView.setDate(dateObject.getTime());
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(dateObject.getTime());
                year = cal.get(Calendar.YEAR);
                month = cal.get(Calendar.MONTH);
                day = cal.get(Calendar.DAY_OF_MONTH);
            } catch (Exception e) { /*ignore*/ }
        }
    }
    private void updateHints() {
        // Run after applyMode, so the visibility checks below match the current picker type.
        final boolean valid = isValid();
        if (valid) {
            // When valid, visible fields get the current date or time as actual text, not as a
            // hint; refreshWidget then overwrites them if a stored value exists.
            if (dateOneContainer.getVisibility() == View.VISIBLE) dateOneEdit.setText(AppUtils2.getCurrentDate());
            if (timeContainer.getVisibility() == View.VISIBLE) timeOneEdit.setText(AppUtils2.getCurrentTime12h());
            if (dateTwoContainer.getVisibility() == View.VISIBLE) dateTwoEdit.setText(AppUtils2.getCurrentDate());
            if ("both".equals(widget.getDatePickerType())) {
                updateCombinedValue();
            }
        }
        else {
            if (dateOneContainer.getVisibility() == View.VISIBLE) dateOneEdit.setHint(R.string.widget_no_data_available_text);
            if (timeContainer.getVisibility() == View.VISIBLE) timeOneEdit.setHint(R.string.widget_no_data_available_text);
            if (dateTwoContainer.getVisibility() == View.VISIBLE) dateTwoEdit.setHint(R.string.widget_no_data_available_text);
        }
    }
    private void showDatePicker(final int buttonId) {
        // The dialog opens at the year, month and day fields, which are today or the last parsed
        // or picked date.
        DatePickerDialog dialog = new DatePickerDialog(context, R.style.TimePickerTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                switch (buttonId) {
                    case R.id.btnDateOneWidgetDatePickerFrag:
                        dateOneEdit.setText(AppUtils2.getDateString(year, monthOfYear, dayOfMonth));
                        break;
                    case R.id.btnDateTwoWidgetDatePickerFrag:
                        dateTwoEdit.setText(AppUtils2.getDateString(year, monthOfYear, dayOfMonth));
                        break;

                }
                // Every date picked in a dialog is reported right away, including the second date
                // of a range.
                onValueChanged();
            }
        }, year, month, day);

        dialog.show();
    }

    /**
     * Builds selectedValue from the calendar view's date and the time picker. String concatenation
     * gives, for example, "14:5" for 14:05 with no zero padding; that time goes through 12h form
     * and back to 24h before the ISO date is joined to it and reformatted into
     * DATE_TIME_12H_FORMAT.
     */
    private void updateCombinedValue() {
        String date = AppUtils2.formatDate(calendarView.getDate());
        int hour, minute;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hour = timePicker.getHour();
            minute = timePicker.getMinute();
        } else {
            //noinspection deprecation
            hour =  timePicker.getCurrentHour();
            //noinspection deprecation
            minute = timePicker.getCurrentMinute();
        }
        String time = AppUtils2.time24hToTime12h(hour + ":" + minute);
        selectedValue = AppUtils2.reformatUpper(AppUtils2.toIsoDate(date) + " " + AppUtils2.time12hToTime24h(time), AppUtils2.DATE_TIME_MINUTES_FORMAT, AppUtils2.DATE_TIME_12H_FORMAT);
        updateDateOneText();
    }

    private void showTimePicker(final int buttonId) {
        // The last argument false opens the dialog in 12-hour mode; it starts at the hour and
        // minute fields.
        TimePickerDialog dialog = new TimePickerDialog(context, R.style.TimePickerTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                switch (buttonId) {
                    case R.id.btnTimeOneWidgetDatePickerFrag:
                        // The chosen time is shown in 12h form, and the later conversion in
                        // onValueChanged turns it back into 24h.
                        timeOneEdit.setText(AppUtils2.time24hToTime12h(hourOfDay + ":" + minute));
                }
            }
        }, hour, minute, false);
        dialog.show();
    }
    /**
     * In "both" mode this fires onTimeChanged, which rebuilds selectedValue from the calendar
     * view's date, so the calendar date has to be set first.
     */
    private void setTimePickerFromString(String simpleTime) {
        Calendar cal = AppUtils2.parseTimeToCalendar(simpleTime);
        //noinspection deprecation
        timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
        //noinspection deprecation
        timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
    }

    /**
     * The inline DatePicker replaces the date button and title; when isValid() is false both
     * calendar views are hidden again.
     */
    private void showDateMode() {
        dateOneTitle.setText(R.string.date_picker_title);
        dateOneTitle.setVisibility(View.GONE);
        dateOneButton.setVisibility(View.GONE);
        datePicker.setVisibility(View.VISIBLE);
        dateOneContainer.setVisibility(View.VISIBLE);
        if (!isValid()) {
            calendarView.setVisibility(View.GONE);
            datePicker.setVisibility(View.GONE);
        }
    }

    /**
     * "both" passes GONE, so only the inline time picker shows and the time text and title stay
     * hidden.
     */
    private void showTimeMode(int visibility) {
        timeTitle.setText(R.string.time_picker_title);
        timeOneButton.setVisibility(View.GONE);
        timeContainer.setVisibility(View.VISIBLE);
        timeOneEdit.setVisibility(visibility);
        timeTitle.setVisibility(visibility);
        if (isValid()) timePicker.setVisibility(View.VISIBLE);
        else timePicker.setVisibility(View.GONE);
    }

    /**
     * Types other than these four change no visibility here.
     */
    private void applyMode() {
        String type = widget.getDatePickerType();
        switch (type) {
            case "date_range":
                hideCalendar();
                dateOneContainer.setVisibility(View.VISIBLE);
                dateTwoContainer.setVisibility(View.VISIBLE);

                dateOneTitle.setText(widget.getFromDateLabel());
                dateTwoTitle.setText(widget.getToDateLabel());

                // A null or "0" label falls back to the built-in "from" and "to" strings.
                if (widget.getFromDateLabel() == null || widget.getFromDateLabel().equals("0")) {
                    dateOneTitle.setText(R.string.date_picker_date_from_text);
                }
                if (widget.getToDateLabel() == null || widget.getToDateLabel().equals("0")) {
                    dateTwoTitle.setText(R.string.date_picker_date_to_text);
                }
                break;
            case "date":
                showDateMode();
                hideTimeOne();
                break;
            case "time":
                hideCalendar();
                showTimeMode(View.VISIBLE);
                hideDateOne();
                break;
            case "both":
                showDateMode();
                showTimeMode(View.GONE);
                break;
        }
    }

    /**
     * selectedValue is kept in DATE_TIME_12H_FORMAT, so that is the source pattern when a display
     * format is set.
     */
    private void updateDateOneText() {
        if (!AppUtils2.isBlank(widget.getDisplayDateFormat())) {
            dateOneEdit.setText(AppUtils2.reformatUpper(selectedValue, AppUtils2.DATE_TIME_12H_FORMAT, widget.getDisplayDateFormat()));
        } else {
            dateOneEdit.setText(selectedValue);
        }
    }



    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        TextSizeUtils.applySecondarySize(widget, dateOneEdit, timeOneEdit, dateTwoEdit);
        // Today's date and time are the defaults; parsing the stored value below may replace the
        // date fields through setCalendarDate.
        suppressCallbacks = true;
        final Calendar calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        applyMode();
        updateHints();
        String value = widget.getValue();
        // Values of zero or one character are treated as empty and leave the defaults on screen.
        if (value != null && value.length() > 1) {
            // a checked choice hides the date and time inputs
            if (choiceAdapter != null) {
                final Choice choice = choiceAdapter.getCheckedItem();

                if (choice != null) {
                    if (isValid()) {
                        hideDateRange();
                    } else {
                        hideDateRange();
                        showDateMode();
                        dateOneEdit.setVisibility(View.VISIBLE);
                        dateOneEdit.setText(choice.getValue());
                    }
                }
            }
            // This runs even when a choice is checked, so a stored value that also parses for the
            // type is written to the date and time fields too.
            switch (widget.getDatePickerType()) {
                case "date_range":
                    // Matches the "from,to" form built in onValueChanged; anything other than
                    // exactly two parts leaves both fields as they were.
                    dateRangeParts = value.split(",");
                    if (dateRangeParts.length == 2) {
                        dateOneEdit.setText(AppUtils2.isoDateToDisplayDate(dateRangeParts[0]));
                        dateTwoEdit.setText(AppUtils2.isoDateToDisplayDate(dateRangeParts[1]));
                    }
                    break;
                case "date":
                    String strDate = AppUtils2.isoDateToDisplayDate(value);
                    if (strDate != null) {
                        dateOneEdit.setText(strDate);
                        setCalendarDate(value);
                    } else {
                        // date not in proper format, just set it
                        dateOneEdit.setText(value);
                    }
                    break;
                case "time":
                    String strTime = AppUtils2.time24hToTime12h(value);
                    if (strTime != null) {
                        timeOneEdit.setText(strTime);
                        setTimePickerFromString(value);
                    } else {
                        timeOneEdit.setText(value);
                    }
                    break;
                case "both":
                    // An empty reformat result means the value was not readable as a date and
                    // time, and the pickers keep today's values.
                    selectedValue = (AppUtils2.reformatDate12h(value));
                    if (TextUtils.isEmpty(selectedValue)) break;
                    String dateValue = AppUtils2.reformatUpper(selectedValue, AppUtils2.DATE_TIME_12H_FORMAT, AppUtils2.DATE_TIME_MINUTES_FORMAT );
                    String timeValue = AppUtils2.reformatUpper(selectedValue, AppUtils2.DATE_TIME_12H_FORMAT, AppUtils2.TIME_12H_FORMAT);
                    updateDateOneText();

                    // The calendar is set before the time picker, because setting the time fires
                    // onTimeChanged, which reads the calendar view's date.
                    setCalendarDate(dateValue);
                    setTimePickerFromString(timeValue);
                    break;
            }
        }
        // Called after parsing, so the inline picker opens on the parsed date or today; this is
        // also where the fragment starts listening to it.
        datePicker.init(year, month, day, this);
        suppressCallbacks = false;
    }

    String[] dateRangeParts;


    @Override
    public void onValueChanged() {
        super.onValueChanged();
        String result = "";
        // calculate result based on whether there is a selection in the choices or not
        int choiceCount = widget.getChoiceLines().size();
        boolean choiceSelectionMade = false;

        // The length check comes first, so choiceAdapter is asked only when the widget has choice
        // lines.
        if (choiceCount > 0 && choiceAdapter.getCheckedItem() != null) {
            choiceSelectionMade = true;
            result = choiceAdapter.getCheckedItem().getValue();
            result = widget.localizeDate(result);
        }

        if (!choiceSelectionMade) {
            switch (widget.getDatePickerType()) {
                case "date":
                    result = AppUtils2.toIsoDate(dateOneEdit.getText().toString());
                    break;
                case "time":
                    result = AppUtils2.time12hToTime24h(timeOneEdit.getText().toString());
                    break;
                case "both":
                    if(!AppUtils2.isBlank(selectedValue)){
                       // When selectedValue is blank in "both" mode, the result stays empty.
                       result = AppUtils2.convertDateTimeToUtc(selectedValue);
                    }
                    break;
                case "date_range":
                    // Reported as "fromIso,toIso", the same form that refreshWidget splits on the
                    // comma.
                    result = AppUtils2.toIsoDate(dateOneEdit.getText().toString()) + "," + AppUtils2.toIsoDate(dateTwoEdit.getText().toString());
                    break;
            }
        }
        // Conversion helpers may return null, so the listener always gets a non-null string.
        if (result == null) {
            result = "";
        }
        valueListener.onValueChanged(result, currentWidgetIndex);
        // Runs after the new value is reported, so validation sees it.
        forceValidation();
    }

    @Override
    protected void registerCallbacks() {
        List<Choice> choices = buildChoices();
        choiceAdapter = new CheckableChoiceAdapter2(this, choices, isMultiSelect());
        // When isValid() is false no click or picker listeners are attached and the choice list
        // stays hidden.
        boolean valid = isValid();
        if (valid) {
            dateOneEdit.setOnClickListener(this);
            dateOneButton.setOnClickListener(this);
            timeOneEdit.setOnClickListener(this);
            timeOneButton.setOnClickListener(this);
            dateTwoEdit.setOnClickListener(this);
            dateTwoButton.setOnClickListener(this);
            calendarView.setOnDateChangeListener(this);
            timePicker.setOnTimeChangedListener(this);
            // The choice list shows only when the widget defines choice lines.
            if (widget.getChoiceLines().size() > 0) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
                choiceList.setLayoutManager(layoutManager);
                choiceList.setAdapter(choiceAdapter);
                choiceList.showEmptyView(R.string.empty_screen_no_choice, R.drawable.form_empty_page);
                choiceList.setVisibility(View.VISIBLE);
            } else {
                choiceList.setVisibility(View.GONE);
            }
        } else {
            choiceList.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindViews() {
        View view = getView();
        // Without a view the fields stay null, so later calls that use them need bindViews to have
        // found them.
        if (view == null) return;
        dateOneTitle = view.findViewById(R.id.tvDateOneWidgetDatePickerFrag);
        dateOneEdit = view.findViewById(R.id.edtDateOneWidgetDatePickerFrag);
        dateOneButton = view.findViewById(R.id.btnDateOneWidgetDatePickerFrag);
        calendarView = view.findViewById(R.id.cvDate);
        datePicker = view.findViewById(R.id.dpDate);
        timePicker = view.findViewById(R.id.tpTime);
        timeTitle = view.findViewById(R.id.tvTimeOneWidgetDatePickerFrag);
        timeOneEdit = view.findViewById(R.id.edtTimeOneWidgetDatePickerFrag);
        timeOneButton = view.findViewById(R.id.btnTimeOneWidgetDatePickerFrag);
        dateTwoTitle = view.findViewById(R.id.tvDateTwoWidgetDatePickerFrag);
        dateTwoEdit = view.findViewById(R.id.edtDateTwoWidgetDatePickerFrag);
        dateTwoButton = view.findViewById(R.id.btnDateTwoWidgetDatePickerFrag);
        dateOneContainer = view.findViewById(R.id.date_picker_container_one);
        timeContainer = view.findViewById(R.id.time_picker_container);
        dateTwoContainer = view.findViewById(R.id.date_picker_container_two);
        choiceList = view.findViewById(R.id.choice_list);
    }

    @Override
    public void onItemToggled(Choice choice) {
        if (choice.isSelected()) {
            hideDateRange();
        } else {
            applyMode();

        }
        onValueChanged();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_date_picker;
    }

    @Override
    protected void bindListeners() {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnDateOneWidgetDatePickerFrag:
            case R.id.edtDateOneWidgetDatePickerFrag:
                // DATE and BOTH use the inline picker; other types open a dialog
                if (!widget.getDatePickerType().equals("date")
                        && !widget.getDatePickerType().equals("both")) {
                    showDatePicker(R.id.btnDateOneWidgetDatePickerFrag);
                }
                break;
            case R.id.btnDateTwoWidgetDatePickerFrag:
            case R.id.edtDateTwoWidgetDatePickerFrag:
                showDatePicker(R.id.btnDateTwoWidgetDatePickerFrag);
                break;
            case R.id.btnTimeOneWidgetDatePickerFrag:
            case R.id.edtTimeOneWidgetDatePickerFrag:
                // TIME and BOTH use the inline picker; other types open a dialog
                if (!widget.getDatePickerType().equals("time")
                        && !widget.getDatePickerType().equals("both")) {
                    showTimePicker(R.id.btnTimeOneWidgetDatePickerFrag);
                }
                break;
            case R.id.btnTimeTwoWidgetDatePickerFrag:
                showTimePicker(R.id.btnTimeTwoWidgetDatePickerFrag);
                break;
        }
    }

    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        this.year = year;
        this.month = month;
        this.day = dayOfMonth;
        String type = widget.getDatePickerType();
        switch (type) {
            case "date":
                dateOneEdit.setText(AppUtils2.getDateString(year, month, dayOfMonth));
                // During refreshWidget the text is still updated, but no value is reported.
                if (!suppressCallbacks) refreshOnSelection();
                break;
            case "both":
                String date = AppUtils2.getDateString(year, month, dayOfMonth);
                int hour, minute;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hour = timePicker.getHour();
                    minute = timePicker.getMinute();
                } else {
                    //noinspection deprecation
                    hour = timePicker.getCurrentHour();
                    //noinspection deprecation
                    minute = timePicker.getCurrentMinute();
                }
                String time = AppUtils2.time24hToTime12h(hour + ":" + minute);
                selectedValue = AppUtils2.reformatUpper(AppUtils2.toIsoDate(date) + " " + AppUtils2.time12hToTime24h(time), AppUtils2.DATE_TIME_MINUTES_FORMAT, AppUtils2.DATE_TIME_12H_FORMAT);
                updateDateOneText();
                // setTimeInMillis(0L) clears the milliseconds, which set() leaves alone, so the
                // calendar gets exactly midnight of the chosen day.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(0L);
                c.set(year, month, dayOfMonth, 0, 0, 0);
                Date chosenDate = c.getTime();
                // The calendar view holds the date that onTimeChanged and updateCombinedValue
                // read, even when only the inline DatePicker is visible, so it must follow every
                // change made in the DatePicker.
                calendarView.setDate(chosenDate.getTime());
                break;
        }
    }


    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int dayOfMonth) {
        onSelectedDayChange(calendarView, year, month, dayOfMonth);
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        String type = widget.getDatePickerType();
        switch (type) {
            case "time":
                timeOneEdit.setText(AppUtils2.time24hToTime12h(hourOfDay + ":" + minute));
                if (!suppressCallbacks) refreshOnSelection();
                break;
            case "both":
                // The date comes from the calendar view, which onSelectedDayChange keeps in step
                // with the inline DatePicker.
                String date = AppUtils2.formatDate(calendarView.getDate());
                String time = AppUtils2.time24hToTime12h(hourOfDay + ":" + minute);
                selectedValue = AppUtils2.reformatUpper(AppUtils2.toIsoDate(date) + " " + AppUtils2.time12hToTime24h(time), AppUtils2.DATE_TIME_MINUTES_FORMAT, AppUtils2.DATE_TIME_12H_FORMAT);
                updateDateOneText();
                break;
        }
        // Writes the reported time back to the picker with the deprecated setters, the same way
        // setTimePickerFromString sets it.
        timePicker.setCurrentHour(hourOfDay);
        timePicker.setCurrentMinute(minute);
    }
}
