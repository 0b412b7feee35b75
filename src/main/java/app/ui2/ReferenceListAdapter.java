/*
 * Shows FileItem rows in a RecyclerView with an optional trailing load-more footer, represented by
 * a null entry in items whose index is kept in pendingPosition (-1 when absent). An item's hidden
 * flag serves as its selected mark: rows with it set show the select button. Selected items are
 * remembered by name through putSelections; setFilteredItems builds sourceItems from a new list,
 * substituting the remembered instances, and restoreSelections later sets their hidden flags and
 * redraws. Row taps reach an OnItemClickListener as positions.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.image.ImageLoader;
import app.input.FileItem;
import app.listener.OnItemClickListener;
import app.util.AppUtils;

public class ReferenceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_LOAD_MORE = 2;
    private static final int TYPE_ITEM = 1;
    /**
     * Index of the null footer entry in items, or -1 when no footer is shown.
     */
    private int pendingPosition = -1;
    private boolean allowMulti;

    static class ReferenceViewHolder extends RecyclerView.ViewHolder {

        private TextView titleText;
        private ImageView imageView;
        private View rootView;
        private TextView subtitleText;
        private Button selectButton;
        private Button editButton;
        private TextView timeText;
        private TextView dateTimeText;

        ReferenceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleText = itemView.findViewById(com.zalretix.digitalclipboard.R.id.tvTitle);
            imageView = itemView.findViewById(com.zalretix.digitalclipboard.R.id.ivAssetObjectImage);
            subtitleText = itemView.findViewById(com.zalretix.digitalclipboard.R.id.tvSubTitle);
            selectButton = itemView.findViewById(com.zalretix.digitalclipboard.R.id.ivSelected);
            editButton = itemView.findViewById(com.zalretix.digitalclipboard.R.id.ivPencil);
            timeText = itemView.findViewById(com.zalretix.digitalclipboard.R.id.txttime);
            dateTimeText = itemView.findViewById(com.zalretix.digitalclipboard.R.id.txtdateandtime);
            editButton.setVisibility(View.GONE);
        }

        public void bind(FileItem item){
            titleText.setText(item.getTitle());
            subtitleText.setText(item.getUrl());
            ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url + item.getPath(), R.drawable.ic_default_form, imageView);
        }

        public Button getSelectButton() {
            return selectButton;
        }

        public View getRootView() {
            return rootView;
        }
    }

    static class LoadMoreViewHolder extends RecyclerView.ViewHolder{
        public LoadMoreViewHolder(View v){
            super(v);
        }
    }

    private List<FileItem> items;
    private List<FileItem> sourceItems;

    /**
     * Selected items keyed by getName(); a later item with the same name replaces the earlier one.
     */
    private Map<String, FileItem> selections = new HashMap<>();

    public ReferenceListAdapter(List<FileItem> items, boolean allowsMulti) {
        this.items = items;
        this.allowMulti = allowsMulti;
    }

    /**
     * Resets the "selected" flag for all items in list.
     */
    private void clearSelections() {
        if (items != null) {
            for (FileItem item : items) {
                // Only objects in the current items list are reset; objects outside items keep
                // their flag.
                item.setHidden(false);
            }
        }
    }

    public void removePending() {
        // Example: with ten files and a footer at index 10, this removes index 10 and resets the
        // marker; the range check skips removal if items has shrunk below that index.
        if (pendingPosition != -1 && hasPending()) {
            items.remove(pendingPosition);
            notifyItemRemoved(pendingPosition);
            pendingPosition = -1;
        }
    }

    public void restoreSelections() {

        if (sourceItems == null) {
            return;
        }

        for (FileItem item : sourceItems) {
            if (selections.containsKey(item.getName())) {
                // Flags the remembered instance, which is the same object setFilteredItems placed
                // in sourceItems, so the mark is carried by that stored object.
                selections.get(item.getName()).setHidden(true);
            }
        }

        notifyDataSetChanged();
    }

    public void putSelections(List<FileItem> selectedItems) {
        for (FileItem item : selectedItems) {
            selections.put(item.getName(), item);
        }
    }

    public void setFilteredItems(List<FileItem> source) {
        clearSelections();
        List<FileItem> filteredList = new ArrayList<>();
        if (source != null) {
            for (FileItem item : source) {
                if (selections.containsKey(item.getName())) {
                    filteredList.add(selections.get(item.getName()));
                } else {
                    filteredList.add(item);
                }
            }
        }
        // Only sourceItems is replaced; the displayed items list and the view are left untouched
        // here.
        sourceItems = filteredList;
    }

    public void showLoadMore() {
        // Skips adding a second footer while one exists; with an empty list a footer is added even
        // if the marker is set.
        if (pendingPosition != -1 && items.size() != 0) {
            return;
        }

        // A null entry stands for the footer; getItemViewType maps it to TYPE_LOAD_MORE.
        items.add(null);
        pendingPosition = items.size()-1;
        notifyItemInserted(pendingPosition);
    }

    private OnItemClickListener itemClickListener;

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder == null) {
            return;
        }

        // Footer rows have nothing to bind, so only real items are filled in.
        if (TYPE_ITEM == getItemViewType(position)) {
            ReferenceViewHolder itemHolder = (ReferenceViewHolder) holder;
            final FileItem item = items.get(position);
            itemHolder.bind(item);
            if (item.isHidden()) {
                itemHolder.getSelectButton().setVisibility(View.VISIBLE);
            } else {
                itemHolder.getSelectButton().setVisibility(View.GONE);
            }
            itemHolder.getRootView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // Reports the position captured when this row was bound.
                        itemClickListener.onItemClick(position);
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            // Inflating with a null parent means the layout root's own layout parameters are not
            // applied.
            View v = LayoutInflater.from(parent.getContext()).inflate(com.zalretix.digitalclipboard.R.layout.row_choice_list_reference, null);
            return new ReferenceViewHolder(v);
        } else if (viewType == TYPE_LOAD_MORE) {
            View loadMoreView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_view_load_more, null);
            return new LoadMoreViewHolder(loadMoreView);
        }
        // Not reached for types from getItemViewType, which yields only TYPE_ITEM or
        // TYPE_LOAD_MORE.
        return null;
    }

    private boolean hasPending() {
        // Callers pair this with a pendingPosition != -1 check, so it only confirms that the
        // marker still lies inside items.
        return pendingPosition <= items.size() - 1;
    }

    public List<FileItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry marks the footer; every other position is a regular file row.
        return items.get(position) == null ? TYPE_LOAD_MORE : TYPE_ITEM;
    }

}
