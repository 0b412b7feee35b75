/*
 * Validates a data-exchange widget. It passes disabled widgets and widgets triggered on submit.
 * For the rest, it applies the required check, then the widget's evaluated result. The widget must
 * be a DataExchangeWidget, because convert casts it.
 */
package app.validation2;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import app.forms.CacheProvider;
import app.util.AppUtils2;
import app.validation.Converter;
import app.validation.ElementInfo;
import app.validation.StatusResult;
import app.form.DataExchangeWidget;
import app.form.Widget;

public class SubmitOnlyRequiredValidator implements Converter {
    @Override
    public ElementInfo convert(Widget widget) {
        ElementInfo element = new ElementInfo();
        if(!widget.isEnabled()) {
            element.kind = 1;
            return element;
        }

        //When mode is 'On submit' skip validation
        DataExchangeWidget.TriggerType ren = ((DataExchangeWidget)widget).getTriggerType();
        // ON_SUBMIT is compared with equals on the constant, so a null trigger type does not throw
        // here and falls through to validation.
        if(DataExchangeWidget.TriggerType.ON_SUBMIT.equals(ren)) {
            element.kind = 1;
            return element;
        }

        // This 0 is replaced on every path below before it can be returned.
        element.kind = 0;
        // Blank fails only when the widget flag and the form cache both mark the field required;
        // otherwise the value is not checked.
        if (widget.isRequired() && isRequired(widget)) {

            if (AppUtils2.isBlank(widget.getValue())) {
                element.kind = 0;
                element.name = Axonator.getContext().getString(R.string.this_field_is_required_text);
                return element;

            } else {
                element.kind = 1;
            }
        } else {
            element.kind = 1;
        }
        // A status of 0 fails with the widget's message even for an optional field.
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
