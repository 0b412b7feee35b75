/*
 * Adapts a list of Choice objects for a RecyclerView, showing each one as a checkable text row
 * whose check mark comes from the current theme. Selection state lives on the Choice objects in
 * allItems. The visible list and any filtered list share those objects by reference, so toggles
 * made while a filter is active still count in getCheckedItem and getCheckedItems. Each holder
 * reports a toggle back to this adapter. In single-choice mode the adapter clears every other
 * selected item and redraws, then passes the item on to the outer listener. Filtering replaces
 * visibleItems with the items whose toString text contains the query.
 */
package app.ui2;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import app.model.Choice;

public class CheckableChoiceAdapter2 extends RecyclerView.Adapter implements CheckableViewHolder.CheckListener, Filterable {
    /**
     * Outer listener; it receives each toggle after this adapter has applied its single-choice
     * rule.
     */
    CheckableViewHolder.CheckListener listener;
    private boolean multiChoice;
    /**
     * Full list, held by reference from the caller; the selection queries and filtering always
     * scan this list, never the visible one.
     */
    private final List<Choice> allItems;
    /**
     * Rows currently shown; starts as the same list object as allItems and is replaced whenever a
     * filter publishes results.
     */
    private List<Choice> visibleItems;

    public CheckableChoiceAdapter2(CheckableViewHolder.CheckListener listener, List<Choice> items, boolean multi) {
        this.listener = listener;
        this.multiChoice = multi;
        this.allItems = items;
        this.visibleItems = items;
    }

    /**
     * Returns the first selected item in allItems order, including rows hidden by the filter, or
     * null when no item is selected.
     */
    public Choice getCheckedItem() {
        Choice selected = null;
        for (Choice item : allItems) {
            if (item.isSelected()) {
                selected = item;
                break;
            }
        }
        return selected;
    }

    /**
     * Collects every selected item in allItems order, hidden rows included; returns an empty list
     * when none is selected.
     */
    public List<Choice> getCheckedItems() {
        List<Choice> selected = new ArrayList<>();
        for (Choice item : allItems) {
            if (item.isSelected()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public CheckableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_text_item, parent, false);
        return new CheckableViewHolder(view, this);
    }

    @Override
    public void onItemToggled(Choice item) {
        // In single-choice mode every other selected item is cleared, and the toggled item keeps
        // whatever state the holder gave it. All rows are redrawn because any visible row may have
        // changed.
        if (!multiChoice) {
            for (Choice curItem : allItems) {
                if (!curItem.equals(item) && curItem.isSelected()) {
                    curItem.setSelected(false);
                }
            }
            notifyDataSetChanged();
        }
        // The outer listener is told in both modes, after the single-choice cleanup.
        listener.onItemToggled(item);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CheckableViewHolder holder = (CheckableViewHolder) viewHolder;
        Choice toggleItem = visibleItems.get(position);
        String value = toggleItem.getName();
        holder.checkedView.setText(value);

        // The check mark is resolved from the theme on each bind: listChoiceIndicatorMultiple
        // gives checkbox marks and listChoiceIndicatorSingle gives radio-style marks.
        if (multiChoice) {
            TypedValue typedValue = new TypedValue();
            holder.checkedView.getContext().getTheme().resolveAttribute(
                    android.R.attr.listChoiceIndicatorMultiple,
                    typedValue,
                    true);
            holder.checkedView.setCheckMarkDrawable(typedValue.resourceId);
        } else {
            TypedValue typedValue = new TypedValue();
            holder.checkedView.getContext().getTheme().resolveAttribute(
                    android.R.attr.listChoiceIndicatorSingle,
                    typedValue,
                    true);
            holder.checkedView.setCheckMarkDrawable(typedValue.resourceId);
        }

        // The item is assigned before setChecked so that the holder's later toggles act on this
        // row's current Choice and not on a recycled one.
        holder.item = toggleItem;
        holder.setChecked(toggleItem.isSelected());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the full list. Otherwise items match on toString,
                // lower-cased on both sides; for example, the query "Ap" matches an item whose
                // toString is "grape".
                String charString = charSequence.toString();
                List<Choice> result;
                if (charString.isEmpty()) {
                    result = allItems;
                } else {
                    List<Choice> filteredList = new ArrayList<>();
                    for (Choice item : allItems) {
                        if (item.toString().toLowerCase().contains(charString.toLowerCase()) || item.toString().contains(charSequence)) {
                            filteredList.add(item);
                        }
                    }

                    result = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only the visible list is replaced; allItems and the selection flags are
                // untouched.
                visibleItems = (ArrayList<Choice>) results.values;

                // refresh the list with filtered data
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (multiChoice) {
            return 2;
        } else {
            return 1;
        }
    }
}
