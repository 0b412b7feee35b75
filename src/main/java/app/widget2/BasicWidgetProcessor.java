/*
 * Concrete processor that adds nothing of its own. process forwards every argument unchanged to
 * WidgetProcessor, which sets visibility, dependency bundles and the stored value.
 */
package app.widget2;

import app.form.Widget;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.model.FormSummary;

public class BasicWidgetProcessor extends WidgetProcessor {

    @Override
    public void process(Widget widget, FormSummary summary, long formId, String taskId, boolean isFulfilling, PropertyCache pc, ElementState elementState, ResponseSerializer responseSerializer) {
        super.process(widget, summary, formId, taskId, isFulfilling, pc, elementState, responseSerializer);
    }
}
