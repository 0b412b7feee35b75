/*
 * Turns a widget's answer into a JSON string, using a FormRecord supplied beforehand through
 * setOwner as context.
 */
package app.widget2;

import java.io.Serializable;

import app.form.Widget;
import app.model.FormRecord;

public interface ResponseSerializer extends Serializable
{
    String toJsonString(Widget widget);

    void setOwner(FormRecord record);
}
