/*
 * Shows a widget's value text in the same way as the other text rows. When the raw value is not
 * blank, it then parses the value as a MeasurementResult and colours it bold in the passed or
 * failed colour, using the result's error code and in-spec flag.
 */
package app.form.ui;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import app.form.ElementText;
import app.form.MeasurementResult;
import app.form.Widget;
import app.util.AppUtils2;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

public class ColoredTextHolder extends WidgetViewHolder
{
    private TextView valueText;

    public ColoredTextHolder(View itemView, boolean editable)
    {
        super(itemView, editable);
        statusIcon = itemView.findViewById(R.id.mandatoryIcon);
        valueText = itemView.findViewById(R.id.textValueWidgetValue);
    }

    /**
     * Error code 0 with inSpec true uses the passed colour and no icon. Error code 0 out of spec,
     * or any nonzero code, uses the failed colour and adds the error icon at the end of the text.
     */
    public void applyStatusColor(int errorCode, boolean inSpec)
    {
        Drawable icon = null;

        if (errorCode == 0)
        {
            if (inSpec)
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, valueText, R.color.color_gage_passed);
            else
            {
                AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, valueText, R.color.color_gage_failed);
                icon = valueText.getContext().getResources().getDrawable(R.drawable.ic_validation_error_24dp);
            }
        }
        else
        {
            AppUtils2.setTextStyle(Axonator.getContext(), Typeface.BOLD, valueText, R.color.color_gage_failed);
            icon = valueText.getContext().getResources().getDrawable(R.drawable.ic_validation_error_24dp);
        }

        // A null icon also removes any icon left on this recycled view by an earlier bind.
        valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    @Override
    public void bind(final Widget widget)
    {
        super.bind(widget);

        if (widget.isRequired())
            statusIcon.setVisibility(View.VISIBLE);
        else
            statusIcon.setVisibility(View.INVISIBLE);

        boolean valueEmpty = widget.isValueEmpty();
        setStatusIcon(widget.isRequired(), valueEmpty);
        setTextWithColor(widget.getValueOrDefault(editable), valueEmpty, ElementText.resolveLabel(Axonator.getContext(), widget), ElementText.resolveHint(Axonator.getContext(), widget), valueText);

        // The colour is applied only when there is a second value. Otherwise the colouring from
        // setTextWithColor stays and any icon left on a recycled row is cleared.
        if (!AppUtils2.isBlank(widget.getValue()))
        {
            // Colour the value by the parsed measurement result
            MeasurementResult measurementResult = new MeasurementResult(widget.getValue());

            applyStatusColor(measurementResult.getErrorCode(), measurementResult.isInSpec());
        }
        else
            valueText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    @Override
    public void requestFocus()
    {
    }
}
