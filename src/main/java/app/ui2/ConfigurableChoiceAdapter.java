/*
 * Adapts a list of ToggleItem objects for a RecyclerView as checkable text rows. An editable flag
 * picks between an editable and a read-only row layout and also decides whether rows react to
 * clicks. Checked state lives on the ToggleItem objects in allItems, which the visible and
 * filtered lists share by reference, so getCheckedItem and getCheckedItems also see rows hidden by
 * a filter. Clicks flow from CheckableTextViewHolder to onItemChecked here. In single-choice mode,
 * onItemChecked unchecks every other item and redraws before notifying the outer listener. The
 * view type, 2 for multi-choice and 1 for single-choice, is what lets a holder uncheck a row on a
 * second tap.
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

import app.model.ToggleItem;

public class ConfigurableChoiceAdapter extends RecyclerView.Adapter implements CheckableTextViewHolder.CheckableItemListener, Filterable {
    /**
     * Outer listener; it receives each click after the single-choice rule has been applied.
     */
    CheckableTextViewHolder.CheckableItemListener listener;
    private boolean multiChoice;
    /**
     * Full list, held by reference from the caller; the checked-item queries and filtering scan
     * this list, never the visible one.
     */
    private final List<ToggleItem> allItems;
    /**
     * Rows currently shown; starts as the same object as allItems and is replaced by filter
     * results.
     */
    private List<ToggleItem> visibleItems;
    /**
     * Chooses the row layout and is passed on as the holder's selectable flag, so read-only rows
     * ignore clicks.
     */
    private boolean editable;

    public ConfigurableChoiceAdapter(CheckableTextViewHolder.CheckableItemListener listener, List<ToggleItem> items, boolean multi, boolean editable) {
        this.listener = listener;
        this.multiChoice = multi;
        this.editable = editable;
        this.allItems = items;
        this.visibleItems = items;
    }

    /**
     * Returns the first checked item in allItems order, including rows hidden by the filter, or
     * null when no item is checked.
     */
    public ToggleItem getCheckedItem() {
        ToggleItem selected = null;
        for (ToggleItem item : allItems) {
            if (item.isChecked()) {
                selected = item;
                break;
            }
        }
        return selected;
    }

    /**
     * Collects every checked item in allItems order, hidden rows included; returns an empty list
     * when none is checked.
     */
    public List<ToggleItem> getCheckedItems() {
        List<ToggleItem> selected = new ArrayList<>();
        for (ToggleItem item : allItems) {
            if (item.isChecked()) {
                selected.add(item);
            }
        }
        return selected;
    }

    @Override
    public void onItemChecked(ToggleItem item) {
        // In single-choice mode every other checked item is unchecked. The clicked item is set to
        // checked only when it already is, so its state stays as the holder left it. All rows are
        // then redrawn.
        if (!multiChoice) {
            for (ToggleItem curItem : allItems) {
                if (!curItem.equals(item) && curItem.isChecked()) {
                    curItem.setChecked(false);
                } else if (curItem.equals(item) && item.isChecked()) {
                    curItem.setChecked(true);
                }
            }
            notifyDataSetChanged();
        }
        // The outer listener is told in both modes, after the cleanup.
        listener.onItemChecked(item);
    }

    @Override
    public CheckableTextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // Editable rows use checked_text_item and read-only rows use checked_text_item_readonly;
        // the same flag also decides whether the holder attaches a click handler.
        if (editable) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_text_item, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_text_item_readonly, parent, false);
        }

        return new CheckableTextViewHolder(view, this, editable);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CheckableTextViewHolder holder = (CheckableTextViewHolder) viewHolder;
        ToggleItem toggleItem = visibleItems.get(position);
        String value = toggleItem.getLabel();
        holder.checkedTextView.setText(value);

        // The check mark is resolved from the theme on each bind: checkbox marks for multi-choice
        // and radio-style marks for single-choice.
        if (multiChoice) {
            TypedValue typedValue = new TypedValue();
            holder.checkedTextView.getContext().getTheme().resolveAttribute(
                    android.R.attr.listChoiceIndicatorMultiple,
                    typedValue,
                    true);
            holder.checkedTextView.setCheckMarkDrawable(typedValue.resourceId);
        } else {
            TypedValue typedValue = new TypedValue();
            holder.checkedTextView.getContext().getTheme().resolveAttribute(
                    android.R.attr.listChoiceIndicatorSingle,
                    typedValue,
                    true);
            holder.checkedTextView.setCheckMarkDrawable(typedValue.resourceId);
        }

        // The item is assigned before setChecked because setChecked writes the flag back to the
        // holder's item.
        holder.item = toggleItem;
        holder.setChecked(toggleItem.isChecked());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query restores the full list. Otherwise items match on toString,
                // lower-cased on both sides; for example, the query "Ap" matches a toString of
                // "grape".
                String charString = charSequence.toString();
                List<ToggleItem> result;
                if (charString.isEmpty()) {
                    result = allItems;
                } else {
                    List<ToggleItem> filteredList = new ArrayList<>();
                    for (ToggleItem item : allItems) {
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
                // Only the visible list is replaced; allItems and the checked flags stay as they
                // were.
                visibleItems = (ArrayList<ToggleItem>) results.values;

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
