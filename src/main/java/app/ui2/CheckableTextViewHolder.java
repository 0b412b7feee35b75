/*
 * Holds one checkable text row for a ToggleItem and keeps the item's checked flag, the
 * CheckedTextView's check mark and a light gray background in step. When the holder is built
 * selectable, a click checks the row. The one exception is a row that is already checked and has
 * view type 2, which is unchecked instead. In both cases the click then reports the item to the
 * listener.
 */
package app.ui2;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import app.model.ToggleItem;

public class CheckableTextViewHolder extends RecyclerView.ViewHolder {
    CheckedTextView checkedTextView;
    ToggleItem item;
    boolean selectable;
    CheckableItemListener listener;

    public CheckableTextViewHolder(View itemView, CheckableItemListener listener, boolean selectable) {
        super(itemView);
        this.listener = listener;
        this.selectable = selectable;
        checkedTextView = (CheckedTextView) itemView.findViewById(R.id.checked_text_item);
        if (selectable) {
            checkedTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside view type 2, a click on a checked row leaves it checked, so a
                    // single-choice row cannot be cleared by tapping it again.
                    if (item.isChecked() && CheckableTextViewHolder.this.getItemViewType() == 2) {
                        setChecked(false);
                    } else {
                        setChecked(true);
                    }
                    CheckableTextViewHolder.this.listener.onItemChecked(item);
                }
            });
        } else {
            checkedTextView.setOnClickListener(null);
        }
    }

    /**
     * item must be bound before the first call, because the flag is written to it as well as to
     * the view.
     */
    public void setChecked(boolean checked) {
        if (checked) {
            checkedTextView.setBackgroundColor(Color.LTGRAY);
        } else {
            checkedTextView.setBackground(null);
        }
        item.setChecked(checked);
        checkedTextView.setChecked(checked);
    }

    public interface CheckableItemListener {
        void onItemChecked(ToggleItem item);
    }

}
