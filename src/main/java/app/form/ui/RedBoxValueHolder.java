/*
 * Shows a subform row's value text and a red box that appears only while validation is pending and
 * the subform reports a failed child. bind refreshes the subform's counter before the value is
 * read. requestFocus reports the row to the action listener in the same way a tap would.
 */
package app.form.ui;

import android.view.View;
import android.widget.TextView;

import app.form.SubformElement;
import app.form.Widget;
import com.zalretix.digitalclipboard.R;

public class RedBoxValueHolder extends WidgetViewHolder
{
    private TextView valueText;
    private View redBox;

    public RedBoxValueHolder(View itemView, boolean editable) {
        super(itemView, editable);
        statusIcon = itemView.findViewById(R.id.mandatoryIcon);
        valueText = itemView.findViewById(R.id.textValueWidgetValue);
        redBox = itemView.findViewById(R.id.redBox);
    }

    private void updateRedBox(SubformElement widget)
    {
        try
        {
            // The box is hidden first, so a check that fails, or any exception (which is
            // swallowed), leaves it hidden.
            redBox.setVisibility(View.GONE);

            if (isValidationPending())
            {
                if (widget.hasFailedChild())
                    redBox.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception ex) {}
    }

    @Override
    public void bind(Widget widget)
    {
        super.bind(widget);

        ((SubformElement) widget).refreshCounter();

        boolean valueEmpty = widget.isValueEmpty();
        setStatusIcon(widget.isRequired(), valueEmpty);
        // Unlike the other text rows, the text here comes from the widget's prompt and no-data
        // string resources rather than from ElementText.
        setTextWithHint(widget.getValueOrDefault(editable), valueEmpty, widget.getPromptResourceId(), widget.getNoDataTextResourceId(),
        valueText);

        if(widget instanceof SubformElement){
            updateRedBox((SubformElement) widget);
        }
    }

    @Override
    public void requestFocus()
    {
        // The report is skipped when no action listener has been set.
        if (actionListener != null)
            actionListener.onWidgetClicked(getItemViewType(), getAdapterPosition(), null, null);
    }
}
