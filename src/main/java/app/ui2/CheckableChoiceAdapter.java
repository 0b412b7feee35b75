/*
 * Backs a single-choice list in which each CodeNameOption's enabled flag stands for its checked
 * state. Holders are built with this adapter as their OnItemChosenListener; onItemChosen unchecks
 * the other items, redraws the list and then passes the choice on to the outer listener given at
 * construction.
 */
package app.ui2;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.util.List;

import app.model.CodeNameOption;

public class CheckableChoiceAdapter extends RecyclerView.Adapter implements SelectableViewHolder.OnItemChosenListener {
    private final List<CodeNameOption> items;
    SelectableViewHolder.OnItemChosenListener listener;

    public CheckableChoiceAdapter(SelectableViewHolder.OnItemChosenListener listener, List<CodeNameOption> items) {
        this.listener = listener;
        this.items = items;
    }

    /**
     * Returns the first enabled item in list order, or null when none is enabled.
     */
    public CodeNameOption findCheckedItem(){
        for (CodeNameOption item : items) {
            if (item.isEnabled()) {
                return item;
            }
        }
        return null;
    }

    @Override
    public SelectableViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.checked_text_item, viewGroup, false);

        return new SelectableViewHolder(v, this);
    }

    @Override
    public void onItemChosen(CodeNameOption selectedItem) {
        for (CodeNameOption item : items) {
            // Items are compared with equals. The chosen item is only set to true when it already
            // is, so its own flag stays as the caller left it; only the other items get unchecked.
            if (!item.equals(selectedItem) && item.isEnabled()) {
                item.setEnabled(false);
            } else if (item.equals(selectedItem) && selectedItem.isEnabled()){
                item.setEnabled(true);
            }
        }
        // Redraws every row because any number of items may have changed, and informs the outer
        // listener last so it sees the updated flags.
        notifyDataSetChanged();
        listener.onItemChosen(selectedItem);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        final SelectableViewHolder selectableViewHolder = (SelectableViewHolder) viewHolder;
        CodeNameOption item = items.get(i);
        String itemName = item.getName();
        selectableViewHolder.checkedTextView.setText(itemName);

        TypedValue outValue = new TypedValue();
        // Looks up the theme's single-choice indicator on each bind, so the check mark follows the
        // current theme.
        selectableViewHolder.checkedTextView.getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, outValue, true);
        int checkMarkDrawableResId = outValue.resourceId;
        selectableViewHolder.checkedTextView.setCheckMarkDrawable(checkMarkDrawableResId);

        // Tells the holder which item it now shows, so a tap on a recycled row reports this item
        // and not the previous one.
        selectableViewHolder.selectedItem = item;
        selectableViewHolder.applySelection(item.isEnabled());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

}
