/*
 * Shows a list of image choices. Each has an image loaded from the server base URL, a label, a
 * selection state and an optional zoom button that opens a full-screen view. Selection is stored
 * in a map from item key to flag, and a second map turns keys back into items for getSelectedItems
 * and selectKeys. Holders read the click listener and the compact-layout flag when they are
 * created, so both setters must be called before rows are built.
 */
package app.ui2;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppPrefs;
import app.util.AppUtils;
import app.image.ImageLoader;

import com.zalretix.Acts.FullScreenImageActivity;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImageChoiceAdapter extends RecyclerView.Adapter<ImageChoiceAdapter.ImageChoiceHolder> {

    private List<ImageChoiceItem> items = new ArrayList<>();
    private Map<String, Boolean> selections = new HashMap<>();
    /**
     * Filled in setItems. It turns selected keys back into items and lets selectKeys ignore
     * unknown keys.
     */
    private Map<String, ImageChoiceItem> itemsByKey = new HashMap<>();

    private OnItemClickListener itemClickListener;
    private boolean singleChoice;
    private boolean compactLayout = false;

    /**
     * Order follows the HashMap's iteration over keys, not the list order; the LinkedHashSet only
     * keeps that order. Keys with no matching item are skipped.
     */
    public Set<ImageChoiceItem> getSelectedItems() {
        Set<ImageChoiceItem> result = new LinkedHashSet<>();
        for(Map.Entry<String, Boolean> entry : selections.entrySet()) {
            if(entry.getValue()) {
                ImageChoiceItem item = itemsByKey.get(entry.getKey());
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(@NonNull ImageChoiceHolder holder, int position) {
        ImageChoiceItem item = items.get(position);
        holder.bind(item, selections.get(item.key));
    }

    @NonNull
    @Override
    public ImageChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(compactLayout ? R.layout.row_inline_fixed_image_choice_list_widget_no_auto_no_space_item
                        : R.layout.row_inline_fixed_image_choice_list_widget_item, parent, false);
        return new ImageChoiceHolder(view);
    }

    public void setItems(List<ImageChoiceItem> items) {
        this.items.clear();
        // Clearing the flags before re-adding means a new list starts with nothing selected; call
        // selectKeys afterwards to restore choices.
        this.selections.clear();

        this.items.addAll(items);
        for (ImageChoiceItem item : this.items) {
            selections.put(item.key, false);
            itemsByKey.put(item.key, item);
        }
        notifyDataSetChanged();
    }

    /**
     * Only adds selections. Keys already set stay selected, and keys without an item are ignored.
     */
    public void selectKeys(Set<String> keys) {
        for (String key : keys) {
            ImageChoiceItem item = itemsByKey.get(key);
            if (item != null) {
                selections.put(key, true);
            }
        }
        notifyDataSetChanged();
    }

    public void setSingleChoice(boolean singleChoice) {
        this.singleChoice = singleChoice;
    }

    public void setCompactLayout(boolean compactLayout) {
        this.compactLayout = compactLayout;
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ImageChoiceHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private ImageView selectionIcon;
        private ImageView zoomButton;
        private TextView label;
        private ImageChoiceItem item;

        public ImageChoiceHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.choiceListImageItem);
            selectionIcon = itemView.findViewById(R.id.choiceListImageItemSelection);
            zoomButton = itemView.findViewById(R.id.imageView);
            label = itemView.findViewById(R.id.text);

            // The row is clickable only if a listener was set before this holder was built; a
            // later setItemClickListener does not reach existing holders.
            if (itemClickListener != null) {
                itemView.setOnClickListener(this::onImageClick);
            }

            if (zoomButton != null) {
                zoomButton.setOnClickListener(view -> openFullScreen(itemView, view));
                zoomButton.setVisibility(View.GONE);
                // Zoom visibility comes from AppPrefs isFullImage and is read once per holder.
                if (shouldShowZoom(itemView.getContext())) {
                    zoomButton.setVisibility(View.VISIBLE);
                }
            }
        }

        private boolean shouldShowZoom(Context context) {
            return new AppPrefs(context).isFullImage();
        }

        private void clearSelections() {
            for(ImageChoiceItem item : items) {
                selections.put(item.key, false);
            }
            notifyDataSetChanged();
        }

        private void onImageClick(View view) {
            // Toggles the clicked key. When singleChoice is false, every flag is cleared first, so
            // only this item can end up selected; when it is true, other selections are kept. For
            // example, with "a" selected, clicking "b" leaves only "b" selected if singleChoice is
            // false, and both if it is true.
            boolean checked = !selections.get(item.key);
            if (!singleChoice) {
                clearSelections();
            }
            selections.put(item.key, checked);

            if (itemClickListener != null) {
                itemClickListener.onItemClick(view, item);
            }
        }

        public void bind(ImageChoiceItem item, boolean selected) {
            // The holder remembers its item so the click and zoom handlers act on the row
            // currently bound, not the one it was built for.
            this.item = item;
            String imagePath = AppUtils.baseUrl + item.imagePath;
            ImageLoader.getInstance().loadUrl(imagePath, R.drawable.ic_default_app, image);
            image.setSelected(selected);
            if (selectionIcon != null) {
                selectionIcon.setSelected(selected);
            }
            label.setText(item.label);
        }

        private void openFullScreen(View itemView, View zoomSourceView) {
            Context context = itemView.getContext();
            // Passes the image path without the base URL, whereas bind prefixes it.
            Intent intent = new Intent(context, FullScreenImageActivity.class).putExtra("uri", item.imagePath);
            context.startActivity(intent);
        }
    }

    public static class ImageChoiceItem {
        public String key;
        public String imagePath;
        public String label;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ImageChoiceItem item);
    }
}
