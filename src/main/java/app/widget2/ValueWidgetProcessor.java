/*
 * Processor that prepares the widget from element state and the property cache, applies on-open
 * defaults, and only then runs the shared base processing.
 */
package app.widget2;

import app.form.Widget;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.model.FormSummary;
import app.util.WidgetFactory;

public class ValueWidgetProcessor extends WidgetProcessor {

    @Override
    public void process(Widget widget, FormSummary summary, long formId, String taskId, boolean isFulfilling, PropertyCache pc, ElementState elementState, ResponseSerializer responseSerializer) {
        widget.onPrepare(elementState, pc);
        WidgetFactory.applyOnOpenDefaults(widget, summary, taskId, elementState, responseSerializer);
        // Runs last, so the base class's setValue from elementState replaces whatever value the
        // earlier steps left on the widget.
        super.process(widget, summary, formId, taskId, isFulfilling, pc, elementState, responseSerializer);
    }
}
