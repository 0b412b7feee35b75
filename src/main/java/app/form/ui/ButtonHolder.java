/*
 * Shows a submit-style widget as a button labelled with the widget prompt. A tap on the button
 * reports the row's view type and adapter position to the inherited action listener.
 */
package app.form.ui;

import android.view.View;
import android.widget.Button;

import app.form.SubmitButtonWidget;
import app.form.Widget;
import com.zalretix.digitalclipboard.R;

public class ButtonHolder extends WidgetViewHolder
{
    private Button button;

    public ButtonHolder(View itemView, boolean editable)
    {
        super(itemView, editable);
        button = itemView.findViewById(R.id.button);
        // Clearing the row's own click listener leaves the button's handler as the only one that
        // reports taps.
        itemView.setOnClickListener(null);
        button.setOnClickListener((view1)->{
            onRowClick(view1);
        });
    }

    @Override
    public void bind(Widget rowWidget)
    {
        SubmitButtonWidget buttonWidget = (SubmitButtonWidget) rowWidget;
        button.setText(buttonWidget.getPrompt());
    }

    private void onRowClick(View view)
    {
        actionListener.onWidgetClicked(getItemViewType(), getAdapterPosition(), null, null);
    }

    @Override
    public void requestFocus()
    {

    }
}
