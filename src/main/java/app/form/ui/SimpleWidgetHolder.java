/*
 * Reuses TextValueHolder2's binding, then sets the status icon from whether the widget is required
 * and whether its value is empty.
 */
package app.form.ui;

import android.view.View;

import app.form.Widget;

public class SimpleWidgetHolder extends TextValueHolder2
{
    public SimpleWidgetHolder(View itemView, boolean editable)
    {
        super(itemView, editable);
    }

    @Override
    public void bind(Widget widget)
    {
        super.bind(widget);

        boolean valueEmpty = widget.isValueEmpty();
        setStatusIcon(widget.isRequired(), valueEmpty);
    }
}
