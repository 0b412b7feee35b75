/*
 * Validates a required value and the widget's evaluated result. A field counts as required only
 * when the widget flag and the form cache both say so; a blank value then fails with the localized
 * required text.
 */
package app.validation2;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.forms.CacheProvider;
import app.util.AppUtils2;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.validation.StatusResult;
import app.form.Widget;

public class NumberRequiredValidator implements Converter {
    @Override
    public ElementInfo convert(final Widget w) {
        ElementInfo element = new ElementInfo();
        if(!w.isEnabled()) {
            element.kind = 1;
            return element;
        }
        // This 0 is overwritten on every path below, so it never reaches a caller.
        element.kind = 0;
        if (w.isRequired() && isRequired(w)) {
            if (AppUtils2.isBlank(w.getValue())) {
                element.kind = 0;
                element.name = Axonator.getContext().getString(R.string.this_field_is_required_text);
                return element;
            } else {
                element.kind = 1;
            }
        } else {
            // When the field is not required, any value, blank included, passes to the result
            // check.
            element.kind = 1;
        }

        StatusResult result = w.evaluateResult();
        if (result.status == 0) {
            element.kind = 0;
            element.name = result.message;
            return element;
        }
        element.kind = 1;
        return element;
    }

    /**
     * Any exception from the form cache lookup makes the field count as not required.
     */
    public boolean isRequired(Widget widget) {
        try {
            return CacheProvider.getFormObjectCache().isRequired(widget.getForm(), widget.getIdentifier());
        } catch (Exception ex) {
            return false;
        }
    }
}
