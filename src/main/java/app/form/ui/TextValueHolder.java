/*
 * Shows a widget's value text with its status icon in the same way as PlainTextHolder. After the
 * text is set, it runs the base class's bindValidation on the same widget, so any validation
 * display is applied on top of the freshly set text. Requesting focus does nothing.
 */
package app.form.ui;

import android.view.View;
import android.widget.TextView;

import app.form.ElementText;
import app.form.Widget;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

public class TextValueHolder extends WidgetViewHolder
{
    private TextView valueText;

    public TextValueHolder(View itemView, boolean editable)
    {
        super(itemView, editable);
        statusIcon = itemView.findViewById(R.id.mandatoryIcon);
        valueText = itemView.findViewById(R.id.textValueWidgetValue);
    }

    @Override
    public void bind(final Widget widget)
    {
        super.bind(widget);

        boolean valueEmpty = widget.isValueEmpty();
        setStatusIcon(widget.isRequired(), valueEmpty);
        setTextWithColor(widget.getValueOrDefault(editable), valueEmpty, ElementText.resolveLabel(Axonator.getContext(), widget), ElementText.resolveHint(Axonator.getContext(), widget), valueText);
        bindValidation(widget);
    }

    @Override
    public void requestFocus()
    {
    }
}
