/*
 * Lists RouteItem references in a RecyclerView, and each row shows a title, a code, a tag and a
 * thumbnail. A select button appears on rows whose visible flag is set, and an edit or open button
 * appears on rows tagged DRAFT or SAVED. Rows come from items, whose list object setItems refills
 * in place. itemsById indexes items by name, so later lists with the same names resolve to the
 * same objects. The selection flow has three steps. First setItems fills items and the index. Then
 * setDisplayItems maps the incoming items onto the cached ones and clears the visible flags on
 * items. Finally applySelection marks the matching cached items visible and redraws. Row clicks
 * report positions, and edit clicks report the item's name.
 */
package app.ui2;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.imagepicker.CameraImagePicker;
import app.image.ImageLoader;
import app.input.RouteItem;
import app.listener.OnItemClickListener;
import app.util.AppUtils;
import app.util.AppUtils2;

public class ReferenceChoiceAdapter extends RecyclerView.Adapter<ReferenceChoiceAdapter.ReferenceViewHolder> {
    private List<RouteItem> items;
    /**
     * Items to mark as selected; bind never reads this list, it only drives applySelection.
     */
    private List<RouteItem> displayItems;
    private OnItemClickListener itemClickListener;
    private ReferenceClickListener referenceListener;
    /**
     * Name-to-item index filled by setItems and cacheItem; entries are never removed here, and a
     * later item with the same name replaces the earlier one.
     */
    private Map<String, RouteItem> itemsById = new HashMap<>();
    private boolean selectable;

    public ReferenceChoiceAdapter(List<RouteItem> items, boolean select) {
        this.items = items;
        selectable = select;
    }

    /**
     * The visible flag is what shows a row's select button; this step hides it on every item in
     * items.
     */
    private void clearSelections() {
        if (items != null) {
            for (RouteItem routeItem : items) {
                routeItem.setVisible(false);
            }
        }
    }

    /**
     * Returns early until setDisplayItems has run. Entries with no cached match are dropped; for
     * example, display names A and C with only A cached leave displayItems holding just the cached
     * A, now flagged visible.
     */
    public void applySelection(){
        if(displayItems == null){
            return;
        }

        List<RouteItem> updatedItems = new ArrayList<>();

        for(RouteItem displayItem: displayItems){
            if(itemsById.containsKey(displayItem.getName())){
                RouteItem itemById = itemsById.get(displayItem.getName());
                itemById.setVisible(true);
                updatedItems.add(itemById);
            }
        }

        displayItems.clear();
        displayItems.addAll(updatedItems);

        notifyDataSetChanged();
    }

    @Override
    public ReferenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_choice_list_reference, null);
        return new ReferenceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReferenceViewHolder holder, final int position) {
        // Rows are read from items, not from displayItems; the select button follows the visible
        // flag that applySelection sets on shared objects.
        holder.bind(items.get(position));
        RouteItem item = items.get(position);
        if (item.isVisible()) {
            holder.getSelectButton().setVisibility(View.VISIBLE);
        } else {
            holder.getSelectButton().setVisibility(View.GONE);
        }
        // DRAFT rows get an edit icon and SAVED rows an open icon; the listener is set again on
        // each bind because holders are reused.
        if ("DRAFT".equals(item.getTag()) || "SAVED".equals(item.getTag())) {
            holder.setEditVisibility(View.VISIBLE);
            if ("DRAFT".equals(item.getTag())) {
                holder.setEditIcon(R.drawable.ic_edit);
            } else if ("SAVED".equals(item.getTag())) {
                holder.setEditIcon(R.drawable.ic_open_in_form);
            }
            holder.setEditClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (referenceListener != null) {
                        // The item is looked up at click time using the position captured at bind.
                        RouteItem fileItem = items.get(position);
                        referenceListener.onReferenceClick(fileItem.getName());
                    }
                }
            });

        } else {
            // Clearing the listener stops a recycled holder from reporting the name of a row it
            // showed earlier.
            holder.setEditVisibility(View.GONE);
            holder.setEditClickListener(null);
        }
        holder.getRootView().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Clears and refills the list that was passed to the constructor, so that list must be mutable
     * and must not be the same object as the argument, since clearing it first would leave nothing
     * to copy. No redraw is requested here.
     */
    public void setItems(List<RouteItem> items) {
        this.items.clear();
        this.items.addAll(items);
        for (RouteItem item : this.items) {
            itemsById.put(item.getName(), item);
        }
    }

    /**
     * A null argument gives an empty display list. Each item is swapped for the cached item with
     * the same name, so that applySelection flags the objects the rows actually show. Nothing is
     * redrawn until applySelection runs.
     */
    public void setDisplayItems(List<RouteItem> items) {
        clearSelections();
        List<RouteItem> updatedItems = new ArrayList<>();
        if (items != null) {
            for (RouteItem item : items) {
                if (itemsById.containsKey(item.getName())) {
                    updatedItems.add(itemsById.get(item.getName()));
                } else {
                    updatedItems.add(item);
                }
            }
        }
        this.displayItems = updatedItems;
    }

    /**
     * Only tag, title and code are copied; names missing from the index are ignored, and no redraw
     * is requested.
     */
    public void updateItem(RouteItem item) {
        RouteItem existingItem = itemsById.get(item.getName());
        if (existingItem != null) {
            existingItem.setTag(item.getTag());
            existingItem.setTitle(item.getTitle());
            existingItem.setCode(item.getCode());
        }
    }

    /**
     * Adds or replaces an entry by name, which lets setDisplayItems and updateItem resolve an item
     * that was not loaded through setItems.
     */
    public void cacheItem(RouteItem item) {
        this.itemsById.put(item.getName(), item);
    }

    static class ReferenceViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView thumbnailView;
        private TextView titleView;
        private TextView subtitleView;
        private TextView statusView;
        private FrameLayout statusContainer;
        private ImageView statusImage;
        private Button selectButton;
        private TextView timeView;
        private TextView dateTimeView;
        private Button editButton;

        ReferenceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            thumbnailView = (ImageView) itemView.findViewById(R.id.ivAssetObjectImage);
            subtitleView = (TextView) itemView.findViewById(R.id.tvSubTitle);
            statusView = (TextView) itemView.findViewById(R.id.tvRepositoryStatus);
            selectButton = (Button) itemView.findViewById(R.id.ivSelected);
            timeView = (TextView) itemView.findViewById(R.id.txttime);
            dateTimeView = (TextView) itemView.findViewById(R.id.txtdateandtime);
            editButton = (Button) itemView.findViewById(R.id.ivPencil);
            statusView.setVisibility(View.VISIBLE);
            statusContainer = (FrameLayout) itemView.findViewById(R.id.choiceListStatusContainer);
            statusImage = (ImageView) itemView.findViewById(R.id.asset_object_choice_list_status);
        }

        /**
         * The thumbnail source depends on the item. A selected item uses the camera capture file
         * in storage. Otherwise the path image is used, then the note image, then only the
         * placeholder. The note image also fills the status badge, except when it already serves
         * as the thumbnail.
         */
        public void bind(RouteItem data) {
            titleView.setText(data.getTitle());
            subtitleView.setText(data.getCode());
            // A null tag is shown as empty text.
            statusView.setText(data.getTag() == null ? "" : data.getTag());
            if (data.isSelected()) {
                ImageLoader.getInstance().loadFile(new File(Axonator.getStorageDirectory() + "/" + CameraImagePicker.captureFileName), R.drawable.ic_default_form, thumbnailView);
                if (!AppUtils2.isNoImage(data.getNote())) {
                    statusContainer.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url + data.getNote(), R.drawable.ic_default_form, statusImage);
                } else {
                    statusContainer.setVisibility(View.GONE);
                }
            } else if (!AppUtils2.isNoImage(data.getPath())) {
                ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url + data.getPath(), R.drawable.ic_default_form, thumbnailView);
                if (!AppUtils2.isNoImage(data.getNote())) {
                    statusContainer.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url + data.getNote(), R.drawable.ic_default_form, statusImage);
                } else {
                    statusContainer.setVisibility(View.GONE);
                }
            } else if (!AppUtils2.isNoImage(data.getNote())) {
                // The note image becomes the thumbnail in this case, so the badge is hidden.
                statusContainer.setVisibility(View.GONE);
                ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url + data.getNote(), R.drawable.ic_default_form, thumbnailView);
            } else {
                statusContainer.setVisibility(View.GONE);
                // No usable image exists, so only the default form drawable is offered to the
                // loader.
                ImageLoader.getInstance().loadUrl(null, R.drawable.ic_default_form, thumbnailView);
            }
        }

        public void setEditIcon(int resource) {
            final Drawable editIcon = editButton.getContext().getResources().getDrawable(resource);
            editButton.setCompoundDrawablesWithIntrinsicBounds(null, editIcon, null, null);
        }

        public Button getSelectButton() {
            return selectButton;
        }

        public View getRootView() {
            return rootView;
        }

        public void setEditClickListener(View.OnClickListener listener) {
            editButton.setOnClickListener(listener);
        }

        public void setEditVisibility(int visibility) {
            editButton.setVisibility(visibility);
        }
    }

    public void setReferenceListener(ReferenceClickListener referenceListener) {
        this.referenceListener = referenceListener;
    }

    public void setItemClickListener(OnItemClickListener clickListener) {
        this.itemClickListener = clickListener;
    }

    public interface ReferenceClickListener {
        void onReferenceClick(String referenceId);
    }

    /**
     * Returns the live list, so any change the caller makes affects the rows.
     */
    public List<RouteItem> getItems() {
        return items;
    }
}
