/*
 * Shows a list of ColumnSelection rows, each hosting its own horizontal RecyclerView driven by a
 * ChoiceGridAdapter, and keeps the chosen rows in selectedItems. Each nested adapter receives
 * itemClickCallback and the row position from bind, and onItemToggled uses its rowPosition
 * argument to find the row. toggleSelection then flips the row's all-selected flag, updates
 * selectedItems, redraws the row and notifies the ChoiceListListener. The redraw matters because
 * bind reads isAllSelected() when it builds the nested adapter.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.form.ChoiceListWidget;
import app.form.Widget;
import app.listener.ChoiceListListener;
import app.listener.ChoiceToggleListener;
import app.model.ColumnSelection;

public class GridChoiceAdapter extends RecyclerView.Adapter {

    private List<ColumnSelection> items;

    private ChoiceListListener selectionListener;
    /**
     * Live list of chosen rows; membership is tested with contains and remove, so it relies on
     * ColumnSelection equality, and getSelectedItems hands out this same list.
     */
    private List<ColumnSelection> selectedItems = new ArrayList<>();

    private Widget widget;

    /**
     * Constructor flag that gates every toggle: when false, itemClickCallback ignores all taps,
     * apart from what the widget's own isMultiSelect() says.
     */
    private boolean multiSelect;

    public GridChoiceAdapter(List<ColumnSelection> items, ChoiceListWidget widget, boolean multiSelect) {
        this.items = items;
        this.widget = widget;
        this.multiSelect = multiSelect;
    }

    ChoiceToggleListener itemClickCallback = new ChoiceToggleListener() {
        @Override
        public void onItemToggled(int columnPosition, int rowPosition) {
            if (!multiSelect) {
                return;
            }
            // Multi-select simply flips the tapped row and leaves other chosen rows as they are.
            if (isMultiSelect()) {
                toggleSelection(rowPosition);
            } else {
                // Single-select path: with row 2 chosen, tapping row 5 clears row 2's flag,
                // empties the list and then adds row 5; tapping row 5 again clears the flag but
                // keeps it in the list, so toggleSelection removes it and nothing stays chosen.
                ColumnSelection selected = items.get(rowPosition);
                if (selectedItems.size() > 0) {
                    if (selectedItems.contains(selected)) {
                        clearSelectionState();
                    } else {
                        clearSelectionState();
                        selectedItems.clear();
                    }
                } else {
                    clearSelectionState();
                    selectedItems.clear();
                }
                toggleSelection(rowPosition);
            }
        }
    };

    private void toggleSelection(int rowPosition) {
        ColumnSelection selected = getItem(rowPosition);
        if (selectedItems.contains(selected)) {
            selected.setAllSelected(false);
            selectedItems.remove(selected);
        } else {
            selected.setAllSelected(true);
            selectedItems.add(selected);
        }
        // Rebinds only this row so its nested grid is rebuilt with the new all-selected flag.
        notifyItemChanged(rowPosition);
        if (selectionListener != null) {
            selectionListener.onSelectionChanged(rowPosition);
        }
    }

    private void clearSelectionState() {
        for (ColumnSelection sel : selectedItems) {
            sel.setAllSelected(false);
        }
        // The whole list is refreshed because the cleared rows may be anywhere.
        notifyDataSetChanged();
    }

    public class GridItemHolder extends RecyclerView.ViewHolder {

        private RecyclerView recyclerView;

        public GridItemHolder(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(com.zalretix.digitalclipboard.R.id.recycler_view_choice_list_grid);
        }

        private void bind(ColumnSelection item, int position) {
            // A new nested adapter is made on every bind; the position is passed so its clicks can
            // report which row they came from.
            ChoiceGridAdapter gridAdapter = new ChoiceGridAdapter(item.getColumns(), (ChoiceListWidget) GridChoiceAdapter.this.widget, position, item.isAllSelected());
            gridAdapter.setClickListener(GridChoiceAdapter.this.itemClickCallback);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            itemView.setLayoutParams(lp);
            recyclerView.setLayoutParams(lp);
            LinearLayoutManager layoutManager
                    = new LinearLayoutManager(itemView.getContext(),
                    LinearLayoutManager.HORIZONTAL,
                    false);
            // Set LayoutManager on Recycler View
            recyclerView.setLayoutManager(layoutManager);
            // Set Adapter on Recycler View
            recyclerView.setAdapter(gridAdapter);
        }
    }

    @Override
    public GridItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(com.zalretix.digitalclipboard.R.layout.row_choice_list_grid, parent, false);
        return new GridItemHolder(view);
    }

    /**
     * Copies the given rows into the internal list without setting their all-selected flags or
     * redrawing, so flags and views stay as they are until the next bind or toggle.
     */
    public void setSelectedItems(List<ColumnSelection> selected) {
        selectedItems.clear();
        selectedItems.addAll(selected);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((GridItemHolder) holder).bind(items.get(position), position);
    }

    private boolean isMultiSelect() {
        return ((ChoiceListWidget) widget).isMultiSelect();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public ColumnSelection getItem(int rowPosition) {
        // Returns null only when no item list was supplied.
        return items != null ? items.get(rowPosition) : null;
    }

    public List<ColumnSelection> getSelectedItems() {
        return selectedItems;
    }

    public void setSelectionListener(ChoiceListListener selectionListener) {
        this.selectionListener = selectionListener;
    }

}
