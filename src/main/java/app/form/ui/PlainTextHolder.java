/*
 * Shows a widget's value as text. bind sets the status icon from the required and empty flags,
 * then passes the value, whether it is empty, and the label and hint resolved by ElementText to
 * the base class's setTextWithColor. Requesting focus does nothing.
 */
package app.form.ui;

import android.view.View;
import android.widget.TextView;

import app.form.ElementText;
import app.form.Widget;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

public class PlainTextHolder extends WidgetViewHolder
{
    private TextView valueText;

    public PlainTextHolder(View itemView, boolean editable)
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
    }

    @Override
    public void requestFocus()
    {
    }
}
