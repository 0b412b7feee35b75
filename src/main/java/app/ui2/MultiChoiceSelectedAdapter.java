/*
 * Shows a list of ToggleItem labels, each as a plain text row whose text size is taken from the
 * given ChoiceListWidget's hint size. Row clicks are reported by position to an optional
 * OnItemClickListener. The list is used by reference and is never copied here.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.util.List;

import app.form.ChoiceListWidget;
import app.form.TextSizeUtils;
import app.form.Widget;
import app.listener.OnItemClickListener;
import app.model.ToggleItem;

public class MultiChoiceSelectedAdapter extends RecyclerView.Adapter {
    private List<ToggleItem> items;
    private OnItemClickListener itemClickListener;
    private Widget style;

    public MultiChoiceSelectedAdapter(List<ToggleItem> items, ChoiceListWidget style) {
        this.items = items;
        this.style = style;
    }

    @Override
    public SelectedChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.multi_choice_selected_item_, parent, false);
        return new SelectedChoiceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        SelectedChoiceViewHolder viewHolder = (SelectedChoiceViewHolder) holder;
        ToggleItem toggleItem = items.get(position);
        viewHolder.textView.setText(toggleItem.getLabel());
        TextSizeUtils.applyHintSize(viewHolder.textView, style);

        // A new click handler is attached on every bind and reports the position captured at that
        // bind. Because the listener field is read at click time, a listener set after binding
        // still receives the clicks.
        holder.itemView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                }
        );
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Can be set before or after binding; null turns off the click reports.
     */
    public void setItemClickListener(OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

}
