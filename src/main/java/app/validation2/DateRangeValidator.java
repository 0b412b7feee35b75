/*
 * Validates a date picker widget. For a enabled "date_range" picker it first rejects a From date
 * later than the To date. It then applies the required check and the widget's own evaluated
 * result. The widget passed in must be a DatePickerWidget, because convert casts it.
 */
package app.validation2;

import app.util.AppUtils2;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.validation.StatusResult;
import app.form.DatePickerWidget;
import app.form.Widget;

public class DateRangeValidator implements Converter {
    @Override
    public ElementInfo convert(Widget widget) {
        final DatePickerWidget dateWidget = (DatePickerWidget) widget;
        final ElementInfo element = new ElementInfo();
        // The range order check runs only for enabled widgets, so a disabled range widget always
        // passes. The value is "from,to", and anything other than exactly two parts skips the
        // check.
        if(widget.isEnabled() && "date_range".equals(dateWidget.getDatePickerType())) {
            final String[] data = widget.getValue().split(",");
            // Both ends are converted with isoDateToDisplayDate before the order check, which
            // therefore compares display-formatted dates.
            if(data.length == 2 && AppUtils2.isDateAfter(AppUtils2.isoDateToDisplayDate(data[0]),
                    AppUtils2.isoDateToDisplayDate(data[1]))) {
                element.kind = 0;
                element.name = "From date should be less than To date";
                return element;
            }
        }

        if(!widget.isEnabled()) {
            element.kind = 1;
            return element;
        }
        
        element.kind = 1;
        // Only the widget's own required flag is checked here; the form cache is not consulted.
        if (widget.isRequired()) {
            if (AppUtils2.isBlank(widget.getValue())) {
                element.kind = 0;
                element.name = "This field is required";
                return element;
            } else {
                element.kind = 1;
            }
        } else {
            if (AppUtils2.isBlank(widget.getValue())) {
                element.kind = 1;
            }
        }
        // A status of 0 fails with the widget's own message even when the value passed the
        // required check.
        StatusResult result = widget.evaluateResult();

        if (result.status == 0) {
            element.kind = 0;
            element.name = result.message;
            return element;
        }

        element.kind = 1;
        return element;
    }
}
