/*
 * Rejects a blank value when both the widget flag and the form cache mark the field required.
 * Otherwise it defers to the widget's evaluated result, whose failure message is returned as is.
 * Disabled widgets pass.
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

public class RequiredValidator implements Converter {
    @Override
    public ElementInfo convert(Widget widget) {
        ElementInfo element = new ElementInfo();
        if (!widget.isEnabled()) {
            element.kind = 1;
            return element;
        }

        element.kind = 1;
        // Both conditions must hold, so a widget flagged required but not marked in the form cache
        // may stay blank.
        if (widget.isRequired() && isRequired(widget)) {
            if (AppUtils2.isBlank(widget.getValue())) {
                element.kind = 0;
                element.name = Axonator.getContext().getString(R.string.this_field_is_required_text);
                return element;
            } else {
                element.kind = 1;
            }
        } else {
            if (AppUtils2.isBlank(widget.getValue())) {
                element.kind = 1;
            }
        }
        // The result check runs for optional fields too, so a blank optional value can still fail
        // here.
        StatusResult result = widget.evaluateResult();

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
