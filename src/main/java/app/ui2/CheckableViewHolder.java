/*
 * Row holder for a selectable choice: a tap flips the choice's selected flag, updates the check
 * mark and its gray highlight, then tells the listener which choice changed.
 */
package app.ui2;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import app.model.Choice;
import com.zalretix.digitalclipboard.R;

public class CheckableViewHolder extends RecyclerView.ViewHolder {

    /**
     * Must be assigned before a tap or a call to setChecked, since both read it.
     */
    Choice item;
    CheckedTextView checkedView;
    CheckListener listener;

    public CheckableViewHolder(View itemView, CheckListener listener) {
        super(itemView);
        this.listener = listener;
        checkedView = (CheckedTextView) itemView.findViewById(R.id.checked_text_item);
        checkedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChecked(!item.isSelected());
                CheckableViewHolder.this.listener.onItemToggled(item);
            }
        });
    }

    /**
     * Keeps the model flag, the check mark and the background in step: checked gives light gray,
     * unchecked removes the background.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            checkedView.setBackgroundColor(Color.LTGRAY);
        } else {
            checkedView.setBackground(null);
        }
        item.setSelected(checked);
        checkedView.setChecked(checked);
    }

    public interface CheckListener {
        void onItemToggled(Choice item);
    }

}
