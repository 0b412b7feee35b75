package app.ui2;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.io.Serializable;

import app.model.CodeNameOption;

/**
 * ViewHolder used to display single CodeNameOption item with the ability to be clicked
 * The ViewHolder is essentially a CheckedTextView.
 */
public class SelectableViewHolder extends RecyclerView.ViewHolder {
    CheckedTextView checkedTextView;
    CodeNameOption selectedItem;
    OnItemChosenListener listener;

    /**
     * Called when an item is chosen from the list
     */
    public interface OnItemChosenListener extends Serializable {
        void onItemChosen(CodeNameOption selectedItem);
    }

    public SelectableViewHolder(View itemView, OnItemChosenListener chosenListener) {
        super(itemView);
        listener = chosenListener;
        checkedTextView = itemView.findViewById(R.id.checked_text_item);
        checkedTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection is applied before the listener runs, so the item it receives already
                // has its enabled flag set.
                applySelection(true);
                listener.onItemChosen(selectedItem); //Notify the listener of the new selection
            }
        });
    }

    /**
     * Applies the selected state to this item
     */
    public void applySelection(boolean isSelected) {
        if (isSelected) {
            checkedTextView.setBackgroundColor(Color.LTGRAY);
        } else {
            checkedTextView.setBackgroundColor(Color.TRANSPARENT);
        }
        // The checked state is also written onto the model item. selectedItem must be set before
        // the first click or applySelection call.
        selectedItem.setEnabled(isSelected);
        checkedTextView.setChecked(isSelected);
    }


}
