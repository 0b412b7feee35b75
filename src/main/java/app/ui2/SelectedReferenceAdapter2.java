/*
 * Lists selected route items in a RecyclerView. Each row shows the title, the code, the tag as
 * status text, images, a remove button and an edit button. The list passed in, or later given to
 * setItems, is used as is, so the caller and the adapter share it. addItem and updateOrAdd change
 * it and notify the view, while setSelectedPosition marks one item disabled, which bind shows with
 * an error background. The remove and edit buttons report through the action listener and the
 * selection listener.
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.imagepicker.CameraImagePicker;
import app.input.RouteItem;
import app.listener.OnItemClickListener;
import app.util.AppUtils;
import app.util.AppUtils2;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.util.List;

public class SelectedReferenceAdapter2 extends RecyclerView.Adapter<SelectedReferenceAdapter2.ReferenceViewHolder> {

    private List<RouteItem> items;
    private OnItemClickListener actionListener;
    private SelectionListener selectionListener;

    private boolean selectable;
    /**
     * Only stored; rows read the item's enabled flag, which setSelectedPosition sets.
     */
    private int selectedPosition;

    public SelectedReferenceAdapter2(List<RouteItem> items) {
        this.items = items;
    }

    @Override
    public ReferenceViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated without a parent, so layout params from the row layout's root are not applied.
        final View itemView = inflater.inflate(R.layout.row_choice_list_selected_reference, null);
        return new ReferenceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ReferenceViewHolder holder,
                                 int position) {
        holder.bind(items.get(position), actionListener, selectionListener, selectable);
    }

    /**
     * When singleChoice is false the list is emptied first, so the new item becomes the only
     * entry; when true the item is appended. In both cases the whole list is redrawn.
     */
    public void addItem(RouteItem item, boolean singleChoice) {
        if (!singleChoice) {
            items.clear();
        }
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Clears any earlier disabled mark before a new one is set.
     */
    private void resetSelectionFlags() {
        for (RouteItem routeItem: items) {
            routeItem.setEnabled(true);
        }
    }

    /**
     * With singleSelect true, an item whose name matches an existing one replaces it in place and
     * only that row is refreshed, while a new name is appended. With it false the list is cleared
     * and the item becomes the only entry. For a list [A, B] and an update to B with singleSelect
     * true, index is 1, so B is swapped and notifyItemChanged(1) runs.
     */
    public void updateOrAdd(RouteItem item, boolean singleSelect) {
        int index = -1;
        if (singleSelect) {
            for (int i = 0; i < getItemCount(); i++) {
                final RouteItem candidate = items.get(i);
                if (candidate.getName().equals(item.getName())) {
                    index = i;
                    break;
                }
            }
        } else {
            items.clear();
        }
        if (index != -1) {
            items.remove(index);
            items.add(index, item);
            notifyItemChanged(index);
        } else {
            items.add(item);
            notifyDataSetChanged();
        }

    }

    /**
     * The index has to be inside the list; only the removed row is animated out.
     */
    public void removeAt(int index) {
        items.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Returns the live list, so changes the caller makes reach the adapter without any notify.
     */
    public List<RouteItem> getItems() {
        return items;
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
    }

    public void setActionListener(OnItemClickListener listener) {
        this.actionListener = listener;
    }

    /**
     * Every item is re-enabled, then the item at selectedPosition is disabled; -1 or an empty list
     * leaves all enabled. Any other value has to be below the list size. The view is not notified,
     * so rows change on their next bind.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        resetSelectionFlags();
        if (selectedPosition != -1 && items.size() > 0) {
            items.get(selectedPosition).setEnabled(false);
        }
    }

    /**
     * Swaps the list reference without notifying the view.
     */
    public void setItems(List<RouteItem> data) {
        this.items = data;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface SelectionListener {
        void onEditClick(String name);
    }

    /**
     * Static, so bind receives everything it needs as arguments.
     */
    static class ReferenceViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView subtitleView;
        private TextView timeView;
        private TextView dateTimeView;
        private Button removeButton;
        private Button editButton;
        private ImageView imageView;
        private TextView statusView;
        private FrameLayout statusContainer;
        private ImageView statusIcon;
        private View rootView;

        public ReferenceViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.tvTitle);
            imageView = (ImageView) itemView.findViewById(R.id.ivAssetObjectImage);
            subtitleView = (TextView) itemView.findViewById(R.id.tvSubTitle);
            statusView = itemView.findViewById(R.id.tvRepositoryStatus);
            removeButton = itemView.findViewById(R.id.remove_selected_reference);
            editButton = itemView.findViewById(R.id.edit_selected_reference);
            timeView = itemView.findViewById(R.id.txttime);
            dateTimeView = itemView.findViewById(R.id.txtdateandtime);
            // The status text is always visible; only its text changes from one bind to the next.
            statusView.setVisibility(View.VISIBLE);
            statusContainer = (FrameLayout) itemView.findViewById(R.id.choiceListStatusContainer);
            statusIcon = (ImageView) itemView.findViewById(R.id.asset_object_choice_list_status);

        }

        public void bind(RouteItem item,
                         final OnItemClickListener actionListener,
                         final SelectionListener selectionListener,
                         boolean selectable) {

            titleView.setText(item.getTitle());
            subtitleView.setText(item.getCode());
            // A null tag shows as empty text.
            statusView.setText(item.getTag() == null ? "" : item.getTag());

            // Selected items show the locally captured photo from the storage directory and hide
            // the status icon.
            if (item.isSelected()) {
                statusContainer.setVisibility(View.GONE);
                String path = Axonator.getStorageDirectory() + "/" + CameraImagePicker.captureFileName;
                ImageLoader.getInstance().loadFile(new File(path), R.drawable.ic_default_form, imageView);
            } else {
                final String itemPath = item.getPath();
                // && binds tighter than ||, so this branch runs for a blank path or for a path
                // containing neither "/media/app_data" nor "no-image-found", and such paths get
                // the "/images/media/app_data/" prefix. For "a.png" the URL is apiV2Url +
                // "/images/media/app_data/a.png".
                if (AppUtils2.isBlank(itemPath) || !itemPath.contains("/media/app_data") && !itemPath.contains("no-image-found")) {
                    ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url +
                            "/images/media/app_data/" +
                            itemPath, R.drawable.ic_default_form, imageView);

                    // A note that isNoImage does not reject is loaded after the API URL into the
                    // status icon, and its container is shown.
                    if (!AppUtils2.isNoImage(item.getNote())) {
                        statusContainer.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url +
                                item.getNote(), R.drawable.ic_default_form, statusIcon);
                    } else {
                        statusContainer.setVisibility(View.GONE);
                    }
                } else {
                    // Here the path already contains one of the two markers, so it follows the API
                    // URL unchanged. If isNoImage rejects the path, the note image goes into the
                    // main image and the status icon stays hidden; with no usable note either, the
                    // loader gets a null URL and the default form icon.
                    if (!AppUtils2.isNoImage(item.getPath())) {
                        ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url +
                                itemPath, R.drawable.ic_default_form, imageView);
                        if (!AppUtils2.isNoImage(item.getNote())) {
                            statusContainer.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url +
                                    item.getNote(), R.drawable.ic_default_form, statusIcon);
                        } else {
                            statusContainer.setVisibility(View.GONE);
                        }
                    } else {
                        statusContainer.setVisibility(View.GONE);
                        if (!AppUtils2.isNoImage(item.getNote())) {
                            ImageLoader.getInstance().loadUrl(AppUtils.apiV2Url +
                                    item.getNote(), R.drawable.ic_default_form, imageView);
                        } else {
                            ImageLoader.getInstance().loadUrl(null, R.drawable.ic_default_form, imageView);
                        }
                    }
                }
            }
            // When not selectable, the remove button is INVISIBLE rather than GONE, so it keeps
            // its space in the row; a tap reports the holder's current adapter position.
            if (selectable) {
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (actionListener != null) {
                            actionListener.onItemClick(getAdapterPosition());
                        }
                    }
                });
                removeButton.setVisibility(View.VISIBLE);
            } else {
                removeButton.setVisibility(View.INVISIBLE);
                // The listener is cleared so a reused row from a selectable state does not keep
                // its old action.
                removeButton.setOnClickListener(null);
            }
            // Items disabled by setSelectedPosition get the error background; each bind sets one
            // of the two colors, which resets reused rows.
            if (item.isEnabled()) {
                rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.white));
            } else {
                rootView.setBackgroundColor(ContextCompat.getColor(rootView.getContext(), R.color.red_error_bg));
            }

            // Only the DRAFT and SAVED tags show the edit button: DRAFT gets the edit icon and
            // SAVED the open-in-form icon, both drawn above the text, and a tap passes the item's
            // name to the selection listener.
            if ("DRAFT".equals(item.getTag()) || "SAVED".equals(item.getTag())) {
                editButton.setVisibility(View.VISIBLE);
                if ("DRAFT".equals(item.getTag())) {
                    Drawable editDrawable = editButton.getContext().getResources().getDrawable(R.drawable.ic_edit);
                    editButton.setCompoundDrawablesWithIntrinsicBounds(null, editDrawable, null, null);
                } else if ("SAVED".equals(item.getTag())) {
                    Drawable editDrawable = editButton.getContext().getResources().getDrawable(R.drawable.ic_open_in_form);
                    editButton.setCompoundDrawablesWithIntrinsicBounds(null, editDrawable, null, null);
                }
                editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectionListener.onEditClick(item.getName());
                    }
                });
            } else {
                editButton.setVisibility(View.GONE);
                editButton.setOnClickListener(null);
            }
        }
    }
}
