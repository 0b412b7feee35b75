/*
 * Shows a list of ListItem rows with a check mark, in single or multiple choice mode, and narrows
 * them with a text filter. Selection state lives on each ListItem. allItems holds the full list
 * and filteredItems holds the rows on screen; the filter and setItems replace filteredItems and
 * redraw. A row click comes back from ImageChoiceViewHolder into onItemClicked, which in single
 * choice mode clears the other selections before passing the click on to the outer listener.
 */
package app.ui2;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import app.model.ListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CheckableListAdapter extends RecyclerView.Adapter implements ImageChoiceViewHolder.ImageChoiceListener, Filterable {

    /**
     * Outer listener; it hears every row click after this adapter has adjusted the selection.
     */
    ImageChoiceViewHolder.ImageChoiceListener listener;
    /**
     * Maps each hint to a checked flag; setItems sets every entry to false.
     */
    private Map<String, Boolean> checkedStates = new HashMap<>();
    /**
     * items is the list this adapter owns and setItems fills; filteredItems is what getItemCount
     * and onBindViewHolder read, either allItems itself or a filtered copy.
     */
    private List<ListItem> items = new ArrayList<>(), filteredItems;
    /**
     * Maps each hint to its item; when two items share a hint, the later one is kept.
     */
    private Map<String, ListItem> itemsByName = new HashMap<>();
    private boolean multiple = false, editable = false;

    /**
     * Full list used for selection queries and for filtering, whatever the filter currently shows.
     */
    private List<ListItem> allItems;

    public CheckableListAdapter(ImageChoiceViewHolder.ImageChoiceListener listener, List<ListItem> items, boolean multipleChoice, boolean editable) {
        this.listener = listener;
        this.multiple = multipleChoice;
        this.editable = editable;
        // The caller's list is kept by reference, so changes the caller makes to it show through
        // until setItems replaces it.
        allItems = items;
        this.filteredItems = allItems;
    }

    /**
     * Returns the first selected item in full-list order, including rows hidden by the filter, or
     * null if none is selected.
     */
    public ListItem getSelectedItem(){
        for(ListItem item: allItems)
            if(item.isSelected())
                return item;

        return null;
    }

    /**
     * Collects every selected item in full-list order with the filter ignored; the result is an
     * empty list when nothing is selected.
     */
    public List<ListItem> getSelectedItems(){
        List<ListItem> list = new ArrayList<>();
        for(ListItem item: allItems)
            if(item.isSelected())
                list.add(item);

        return list;
    }

    @NonNull
    @Override
    public ImageChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = null;
        // Only the editable flag picks the layout; viewType is not read. The same flag is passed
        // on to the holder.
        if (editable) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_text_with_image_item, parent, false);
        } else {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.checked_text_with_image_item_read_only, parent, false);
        }
        // Passing this adapter as the holder's listener routes row clicks through onItemClicked.
        return new ImageChoiceViewHolder(itemView, this, editable);
    }

    /**
     * Fills items, checkedStates and itemsByName, with every hint starting unchecked. The new items
     * replace the full list and clear any filter, so they are what is shown.
     */
    public void setItems(List<ListItem> newItems) {
        items.clear();
        checkedStates.clear();

        items.addAll(newItems);
        // From here on, allItems and filteredItems both point at the adapter's own list rather
        // than the one given to the constructor.
        allItems = items;
        filteredItems = allItems;

        for (ListItem item : items) {
            checkedStates.put(item.getHint(), false); // Initialize all items to unchecked
            itemsByName.put(item.getHint(), item);
        }
        notifyDataSetChanged();
    }

    @Override
    public void onItemClicked(ListItem item) {
        // This relies on the holder having already set the clicked item's state. Example: A is
        // selected and B is clicked and now selected, so A is cleared and B stays selected; if the
        // click turned B off, nothing remains selected. Items equal to the clicked one by equals
        // are left as they are.
        if (!multiple) {
            // Single choice: clear every other selected item
            for (int i = 0; i < allItems.size(); i++) {
                ListItem listedItem = allItems.get(i);
                if (!listedItem.equals(item) && listedItem.isSelected()) {
                    listedItem.setSelected(false);
                } else if (listedItem.equals(item) && item.isSelected()) {
                    listedItem.setSelected(true);
                }
            }
            // Any row may have changed, so the whole list is redrawn.
            notifyDataSetChanged();
        }
        // This runs in both modes, and only after the single-choice update, so the listener sees
        // the final selection.
        listener.onItemClicked(item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        ImageChoiceViewHolder holder = (ImageChoiceViewHolder) viewHolder;

        // Positions index filteredItems, because the filter decides which rows exist.
        ListItem itemByPos= filteredItems.get(position);
        String name = itemByPos.getHint();
        ListItem listedItem = filteredItems.get(position);
        holder.bind(listedItem, listedItem.isSelected());

        // The check mark comes from the theme: a check box style for multiple choice and a radio
        // style for single choice. resolveAttribute with true follows references, so resourceId
        // names a drawable.
        if (multiple) {
            TypedValue typedValue = new TypedValue();
            holder.checkedTextView.getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorMultiple, typedValue, true);
            holder.checkedTextView.setCheckMarkDrawable(typedValue.resourceId);
        } else {
            TypedValue typedValue = new TypedValue();
            holder.checkedTextView.getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, typedValue, true);
            holder.checkedTextView.setCheckMarkDrawable(typedValue.resourceId);

        }

        // The row text is the item's hint.
        holder.checkedTextView.setText(name);
        holder.item = itemByPos;
        holder.setChecked(listedItem.isSelected());
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Runs on the Filter's worker thread and reads allItems without copying it.
                String charString = charSequence.toString();
                List<ListItem> result;
                if (charString.isEmpty()) {
                    // An empty query returns the full list itself, not a copy.
                    result = allItems;
                } else {
                    List<ListItem> filteredList = new ArrayList<>();
                    for (ListItem item : allItems) {
                        // The first test matches case-insensitively on toString; for example, the
                        // query "Valve" matches an item whose text is "check valve".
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
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread; it replaces the rows shown and redraws them.
                filteredItems = (ArrayList<ListItem>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Reports only the mode, 2 for multiple choice and 1 for single; onCreateViewHolder
        // ignores it.
        if (multiple) {
            return 2;
        } else {
            return 1;
        }
    }
}
