/*
 * Lays out ColumnChoice entries as grid cells, each a CheckedTextView showing the entry's name. A
 * single checked flag from the constructor gives every cell the same selected look and a white or
 * black text color, and entries that are not selected are hidden. Tapping a cell reports its
 * position and the column count to a ChoiceToggleListener, if one has been set.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import app.form.ChoiceListWidget;
import app.form.Widget;
import app.model.ColumnChoice;

import app.listener.ChoiceToggleListener;
import app.listener.OnItemClickListener;

import java.util.List;

public class ChoiceGridAdapter extends RecyclerView.Adapter implements OnItemClickListener {
    private int columnCount;
    /**
     * Applies to all cells at once, not to each entry.
     */
    private boolean checked;
    private ChoiceToggleListener clickListener;
    private Widget widget;
    /**
     * The caller's list, kept by reference; getItemCount and binding read it directly.
     */
    private List<ColumnChoice> items;

    public ChoiceGridAdapter(List<ColumnChoice> rows, ChoiceListWidget widget, int columns, boolean checked) {
        this.items = rows;
        this.widget = widget;
        this.columnCount = columns;
        this.checked = checked;
    }

    @NonNull
    @Override
    public ChoiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.row_choice_list_grid_item,
                        parent, false);
        return new ChoiceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ((ChoiceViewHolder) holder).bind(
                items.get(position), columnCount);

        // A new click listener is set on every bind and holds the position the row had at bind
        // time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before setClickListener is called are ignored.
                if(clickListener!=null)
                    clickListener.onItemToggled(position, columnCount);
            }
        });
    }

    @Override
    public void onItemClick(int position) {
    }

    public void setClickListener(ChoiceToggleListener clickListener){
        this.clickListener=clickListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private CheckedTextView textView;

        public ChoiceViewHolder(View v) {
            super(v);
            textView = v.findViewById(R.id.textView_grid_choice);
        }

        private void bind(ColumnChoice item, int columnCount) {
            textView.setText(item.getName());
            // The selected state drives the CheckedTextView's state drawable, and the text color
            // is chosen to match it.
            textView.setSelected(ChoiceGridAdapter.this.checked);
            if(ChoiceGridAdapter.this.checked){
                textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.white));
            }
            else{
                textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.black));
            }

            // GONE takes the cell out of the layout, so unselected entries leave no empty gap.
            if(item.isSelected()) {
                textView.setVisibility(View.VISIBLE);
            }
            else{
                textView.setVisibility(View.GONE);
            }
        }
    }
}
