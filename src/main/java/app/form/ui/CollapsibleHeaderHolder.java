/*
 * Shows a section row that is either a plain label or, for the subtype header, a collapse checkbox
 * whose checked state mirrors the widget's visible flag. Toggling the box, tapping the prompt, or
 * tapping a header row while a ValueChangeListener is set flips the box. The new state reaches
 * that listener with the adapter position, but only while the box is visible.
 */
package app.form.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.form.Widget;
import app.util.AppUtils2;
import com.zalretix.digitalclipboard.R;

public class CollapsibleHeaderHolder extends WidgetViewHolder implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    public TextView countText;
    public TextView promptText;
    CheckBox collapseCheck;
    ValueChangeListener callback;

    public CollapsibleHeaderHolder(View itemView, boolean editable)
    {
        super(itemView, editable);
        collapseCheck = itemView.findViewById(R.id.ibCollapseButton);
        countText = itemView.findViewById(R.id.tvCount);
        promptText = itemView.findViewById(R.id.adapterWidgetPrompt);
        countText.setVisibility(View.GONE);
    }

    /**
     * The listener is detached while the state is set, so this programmatic change is not reported
     * to the callback as a user toggle.
     */
    public void syncCheckState(Widget rowWidget)
    {
        if (collapseCheck != null)
        {
            collapseCheck.setOnCheckedChangeListener(null);
            collapseCheck.setChecked(rowWidget.isVisible());
            collapseCheck.setOnCheckedChangeListener(this);
            itemView.setOnClickListener(this);
        }
    }

    @Override
    public void bind(Widget widget)
    {
        super.bind(widget);

        if (!AppUtils2.isBlank(widget.getSubType()))
        {
            if (widget.getSubType().equals("label"))
                collapseCheck.setVisibility(View.GONE);
            else if (widget.getSubType().equals("header"))
            {
                collapseCheck.setVisibility(View.VISIBLE);
                syncCheckState(widget);
            }
            else
                collapseCheck.setVisibility(View.GONE);
        }
        else
            collapseCheck.setVisibility(View.GONE);

        // This runs for every subtype and re-syncs the box with the widget's visible flag, again
        // with the listener detached so no change is reported.
        if (collapseCheck != null)
        {
            collapseCheck.setOnCheckedChangeListener(null);
            collapseCheck.setChecked(widget.isVisible());
        }

        collapseCheck.setOnCheckedChangeListener(this);

        // Tapping the prompt flips the box, which fires onCheckedChanged just as a direct tap
        // would.
        promptText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                collapseCheck.setChecked(!collapseCheck.isChecked());
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView.getId() == R.id.ibCollapseButton && callback != null)
        {
            // A hidden box, which is the case for a label or a blank subtype, never reports
            // changes.
            if (collapseCheck.getVisibility() == View.VISIBLE)
                callback.onValueChanged(getAdapterPosition(), isChecked);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (callback != null)
            collapseCheck.setChecked(!collapseCheck.isChecked());
    }

    @Override
    public void requestFocus()
    {
        // Only an unchecked box is flipped, so requesting focus can set a section's visible flag
        // but never clears it.
        if (callback != null)
            if (!collapseCheck.isChecked())
                collapseCheck.setChecked(!collapseCheck.isChecked());
    }

    public void setCallback(ValueChangeListener callback) {
        this.callback = callback;
    }
}
