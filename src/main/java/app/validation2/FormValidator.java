/*
 * Validates a subform widget: required value, then the widget's evaluated result, then every
 * nested element's own validate. Any nested failure is reported as one generic message.
 */
package app.validation2;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.List;

import app.forms.CacheProvider;
import app.util.AppUtils2;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.validation.StatusResult;
import app.form.SubformElement;
import app.form.Widget;

public class FormValidator implements Converter {
    @Override
    public ElementInfo convert(Widget widget) {
        ElementInfo element = new ElementInfo();
        element.kind = 1;
        if(!widget.isEnabled()) {
            element.kind = 1;
            return element;
        }

        element.kind = 1;
        // The value is required only when the widget flag and the form cache both mark it
        // required.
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
        StatusResult result = widget.evaluateResult();

        if (result.status == 0) {
            element.kind = 0;
            element.name = result.message;
            return element;
        }

        // The widget must be a SubformElement. Every nested element is validated, with no early
        // exit after a failure.
        List<Widget> elements = ((SubformElement) widget).getElements();
        for (Widget w: elements) {
            final ElementInfo res = w.validate();
            if(element.kind != 0 && res.kind == 0) {
                element = res;
            }
        }
        // A nested failure's own name is dropped, so the caller sees only the generic message.
        if(element.kind == 0) {
            element = new ElementInfo();
            element.kind = 0;
            element.name = "Fill required fields in the form";
        }
        return element;
    }

    public boolean isRequired(Widget widget) {
        try {
            return CacheProvider.getFormObjectCache().isRequired(widget.getForm(), widget.getIdentifier());
        } catch (Exception ex) {
            return false;
        }
    }
}
