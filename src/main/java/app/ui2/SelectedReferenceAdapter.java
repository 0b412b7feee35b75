/*
 * Shows the FileItem references already chosen, each with its title, its URL as the subtitle, and
 * an image loaded from the API path. When the adapter is editable, each row also has a remove
 * button. A remove click reports the row's current adapter position to the item click listener.
 * removeItem deletes by position and animates the removal. upsertItem replaces an item with the
 * same name in place, or appends the item when no name matches.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

import java.util.List;

import app.image.ImageLoader;
import app.input.FileItem;
import app.listener.OnItemClickListener;
import app.util.AppUtils;

public class SelectedReferenceAdapter extends RecyclerView.Adapter<SelectedReferenceAdapter.SelectedReferenceViewHolder> {
    /**
     * Held by reference, so addItem, removeItem and upsertItem change the caller's list.
     */
    private List<FileItem> items;
    private OnItemClickListener itemClickListener;

    private SelectionListener selectionListener;
    private boolean editable;

    public SelectedReferenceAdapter(List<FileItem> items, boolean editable) {
        this.items = items;
        this.editable = editable;
    }

    /**
     * Appends without checking for duplicates; upsertItem is the path that matches by name.
     */
    public void addItem(FileItem fileItem) {
        this.items.add(fileItem);
        notifyDataSetChanged();
    }

    @Override
    public SelectedReferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_choice_list_selected_reference, null);
        return new SelectedReferenceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SelectedReferenceViewHolder holder, final int position) {
        // The listeners are read from the fields at bind time, so a listener set after rows are
        // bound reaches those rows only on their next bind.
        holder.bind(items.get(position), itemClickListener, selectionListener, editable);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SelectedReferenceViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;
        private Button removeButton;
        private Button editButton;
        private TextView timeView;
        private TextView dateTimeView;

        public SelectedReferenceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            imageView = (ImageView) itemView.findViewById(R.id.ivAssetObjectImage);
            subtitleView = (TextView) itemView.findViewById(R.id.tvSubTitle);
            removeButton = (Button) itemView.findViewById(R.id.remove_selected_reference);
            editButton = (Button) itemView.findViewById(R.id.edit_selected_reference);
            timeView = (TextView) itemView.findViewById(R.id.txttime);
            dateTimeView = (TextView) itemView.findViewById(R.id.txtdateandtime);
        }

        public void bind(FileItem data, final OnItemClickListener listener, SelectionListener selectionListener, boolean editable) {
            titleView.setText(data.getTitle());
            subtitleView.setText(data.getUrl());
            ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url + data.getPath(), R.drawable.ic_default_form, imageView);
            if (editable) {
                removeButton.setVisibility(View.VISIBLE);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // getAdapterPosition is read at click time, so the position stays
                            // correct after earlier rows are removed; it can be
                            // RecyclerView.NO_POSITION when the row has no current position.
                            listener.onItemClick(getAdapterPosition());
                        }
                    }
                });
            } else {
                removeButton.setVisibility(View.GONE);
                // Clearing the listener keeps a reused holder from reporting removals when the
                // adapter is read-only.
                removeButton.setOnClickListener(null);
            }
        }
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    /**
     * A position outside the list throws IndexOutOfBoundsException; notifyItemRemoved lets the
     * later rows shift up without a full redraw.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        notifyItemRemoved(position);
    }

    public List<FileItem> getItems() {
        return items;
    }

    /**
     * Returns the same live list as getItems; every item shown counts as selected.
     */
    public List<FileItem> getSelectedItems() {
        return items;
    }

    /**
     * Swaps the list object without a redraw, so the rows show the old data until a change is
     * notified.
     */
    public void setItems(List<FileItem> items) {
        this.items = items;
    }

    public void upsertItem(FileItem fileItem) {
        int selectedIndex = -1;
        // Names are compared with equals and the loop stops at the first match, so a later item
        // with a duplicate name is left unchanged. For example, with names [a, b], upserting b
        // replaces index 1 and redraws only that row, while upserting c appends it and redraws
        // every row.
        for (int i = 0; i < getItemCount(); i++) {
            FileItem item = items.get(i);
            if (item.getName().equals(fileItem.getName())) {
                selectedIndex = i;
                break;
            }
        }

        if (selectedIndex != -1) {
            // Removing and then adding at the same index keeps the list order.
            items.remove(selectedIndex);
            items.add(selectedIndex, fileItem);
            notifyItemChanged(selectedIndex);
        } else {
            items.add(fileItem);
            notifyDataSetChanged();
        }
    }

    public interface SelectionListener {
    }
}
