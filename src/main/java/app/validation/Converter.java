package app.validation;

import java.io.Serializable;

import app.form.Widget;

/**
 * General purpose interface that converts given object into the {@link ElementInfo}.
 */
public interface Converter extends Serializable {

    /**
     * Implementations must be serializable, since the interface extends Serializable.
     */
    ElementInfo convert(Widget widget);
}
