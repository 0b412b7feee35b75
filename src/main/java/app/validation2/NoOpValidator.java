/*
 * Accepts every widget: enabled or disabled, the result always has kind 1.
 */
package app.validation2;

import app.validation.Converter;
import app.validation.ElementInfo;
import app.form.Widget;

public class NoOpValidator implements Converter {
    @Override
    public ElementInfo convert(Widget widget) {
        ElementInfo element = new ElementInfo();
        if(!widget.isEnabled()) {
            element.kind = 1;
            return element;
        }
        element = new ElementInfo();
        element.kind = 1;
        return element;
    }
}
