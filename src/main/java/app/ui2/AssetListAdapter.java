/*
 * Shows a list of Record entries in a RecyclerView, with one row per record plus an optional
 * trailing load-more row that a null entry stands for. The adapter picks the row type from whether
 * the entry is null and creates an AssetViewHolder for real records. On every bind it hands the
 * holder the current action listener and then calls bindAsset. The holder fills the title, images,
 * status icon, spinner, download overlay and up to two action buttons from the record. It turns
 * button taps, popup-menu picks, long presses and overlay events into OnAssetActionListener
 * callbacks, and the ownerId given at construction decides which button set each row wires up.
 */
package app.ui2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.input.Record;
import app.input.Record.Item;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.RotationAnimator;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Utilities.downloader.FileGroupExistanceChecking.ListItemFIleDownloadOverlay;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the click listener for every row it inflates, and passes those clicks on to
 * whatever was set through setClickListener.
 */
public class AssetListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements OnClickListener {

    /**
     * The caller's list, changed in place by addPendingItem and removePendingItem; a null entry
     * marks the load-more row.
     */
    private List<Record> items;
    /**
     * Each holder's constructor compares this with "T" to choose its buttons, so it must not be
     * null. It is protected so the subclass can pass it to its own holders.
     */
    protected String ownerId;

    private OnAssetActionListener listener;
    /**
     * Index of the null load-more entry, or -1 when none is recorded.
     */
    private int pendingIndex = -1;
    private View.OnClickListener clickListener;

    /**
     * Callbacks a row raises; onBindViewHolder passes the adapter's single instance to every
     * holder it binds.
     */
    public interface OnAssetActionListener {

        /**
         * Gets the chosen Item, taken either from the first two items behind the action buttons or
         * from the popup menu.
         */
        void onActionSelected(Record asset, Record.Item value);

        void onViewAsset(Record asset);

        void onItemTap(Record asset);

        void onItemLongPress(Record asset);

        void onPrimaryAction(Record asset);

        void onSecondaryAction(Record asset);
    }

    /**
     * Keeps the bound Record so that click, menu and overlay callbacks can report which asset they
     * came from.
     */
    static class AssetViewHolder extends RecyclerView.ViewHolder implements OnClickListener
            , PopupMenu.OnMenuItemClickListener, ListItemFIleDownloadOverlay.ItemActionListener
            , OnLongClickListener {

        private View rootView;
        private Record asset;

        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private ImageView arrow;
        private ImageView statusIcon;
        private Button action1Button;
        private Button action2Button;
        private Button moreActionsButton;
        private LinearLayout trackingOption;
        private LinearLayout trackingDetails;
        private Button viewAssetButton;
        private ImageView choiceListStatusIcon;
        private OnAssetActionListener listener;
        private FrameLayout statusContainer;
        private FrameLayout choiceListContainer;
        private RotationAnimator statusIndicator;
        private ListItemFIleDownloadOverlay downloadOverlay;

        /**
         * Sets up only the base ViewHolder and finds no views; subclasses that look up their own
         * views use it.
         */
        public AssetViewHolder(View row) {
            super(row);
        }

        public AssetViewHolder(View row, String ownerId) {
            super(row);
            rootView = row;
            image = row.findViewById(R.id.image);
            clipImageToOutline();
            title = rootView.findViewById(R.id.title);
            subtitle = rootView.findViewById(R.id.subtitle);
            statusIcon = rootView.findViewById(R.id.asset_object_status);
            statusContainer = rootView.findViewById(R.id.statusContainer);
            choiceListContainer  = rootView.findViewById(R.id.choiceListStatusContainer);
            choiceListStatusIcon = rootView.findViewById(R.id.asset_object_choice_list_status);
            action1Button = rootView.findViewById(R.id.action1);
            action2Button = rootView.findViewById(R.id.action2);
            moreActionsButton = rootView.findViewById(R.id.moreActions);
            arrow = rootView.findViewById(R.id.arrow);
            trackingDetails = rootView.findViewById(R.id.tracking_details);
            trackingOption = rootView.findViewById(R.id.tracking_option);
            viewAssetButton = rootView.findViewById(R.id.view_asset);
            // An ownerId of "T" wires only the view-asset button and shows the tracking details.
            // Any other value wires the two action buttons and the more button instead. Long press
            // and the download overlay are wired in both cases.
            if (ownerId.equals("T")) {
                trackingOption.setVisibility(View.GONE);
                trackingDetails.setVisibility(View.VISIBLE);
                viewAssetButton.setOnClickListener(this);
            } else {
                trackingOption.setVisibility(View.VISIBLE);
                trackingDetails.setVisibility(View.GONE);
                action1Button.setOnClickListener(this);
                action2Button.setOnClickListener(this);
                moreActionsButton.setOnClickListener(this);
            }
            row.setOnLongClickListener(this);
            statusIndicator = new RotationAnimator(statusIcon);
            downloadOverlay = row.findViewById(R.id.listItemDownloadOverlay);
            downloadOverlay.setListener(this);
        }

        /**
         * Clips the image to its view outline; setClipToOutline needs API 21, hence the
         * annotation.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void clipImageToOutline() {
            image.setClipToOutline(true);
        }

        /**
         * Pixel width of the text at a 15 dp-scaled size. At density 3 the text size is 45 px.
         */
        private float measureTextWidth(String text, DisplayMetrics metrics) {
            Paint paint = new Paint();
            paint.setTextSize((15 * metrics.density));
            return paint.measureText(text);
        }

        /**
         * Fills metrics from the default display as a side effect, which layoutActionButtons
         * relies on for density. Returns the width in pixels.
         */
        private int getScreenWidth(DisplayMetrics metrics) {
            WindowManager wm = (WindowManager) Axonator.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            return metrics.widthPixels;
        }

        /**
         * Reports the first item. This button is only shown when at least one item existed at bind
         * time, so index 0 is present.
         */
        private void notifyAction1() {
            List<Item> options = asset.getItems();
            Record.Item value = options.get(0);
            listener.onActionSelected(asset, value);
        }

        private void notifyAction2() {
            List<Item> options = asset.getItems();
            Item value = options.get(1);
            listener.onActionSelected(asset, value);
        }

        /**
         * Adds every item by its value text, including items already shown as buttons. Picks come
         * back through onMenuItemClick, which maps the title back to an id.
         */
        private void showMoreMenu() {

            PopupMenu moreMenu = new PopupMenu(rootView.getContext(), moreActionsButton);
            for (int i = 0; i < asset.getItems().size(); i++) {
                Item item = asset.getItems().get(i);
                moreMenu.getMenu()
                        .add(item.getValue());
            }
            moreMenu.show();
            moreMenu.setOnMenuItemClickListener(this);
        }

        /**
         * Decides which of the two action buttons fit beside the rest of the row, and moves
         * whatever does not fit behind the more button.
         */
        private void layoutActionButtons() {
            List<Item> options = asset.getItems();
            if (options.size() == 0) {
                action1Button.setVisibility(View.GONE);
                action2Button.setVisibility(View.GONE);
                moreActionsButton.setVisibility(View.GONE);
                return;
            }
            // Screen width in pixels minus the space taken by the rest of the row
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // getScreenWidth runs before density is read, because Java evaluates the left operand
            // first, so the metrics are filled in time. For example, 1080 px at density 3 gives
            // 1080 - 306 - 270 - 90 - 60 - 50 = 304 px left for label text.
            float screenWidth = this.getScreenWidth(displayMetrics) - (36 * 2 + 30) * displayMetrics.density;
            screenWidth -= 90 * displayMetrics.density;
            screenWidth -= 30 * displayMetrics.density;
            screenWidth -= 20 * displayMetrics.density;
            screenWidth -= 50;
            boolean showMore = false;
            // Running total: the second label must fit together with the first. If the first does
            // not fit, the second cannot either.
            float buttonRequiredWidth = 0;
            if (options.size() >= 1) {
                Item item = options.get(0);
                buttonRequiredWidth = measureTextWidth(item.getValue(), displayMetrics);
                if (screenWidth > buttonRequiredWidth) {
                    action1Button.setVisibility(View.VISIBLE);
                    action1Button.setText(item.getValue());
                    moreActionsButton.setVisibility(View.GONE);
                } else {
                    action1Button.setVisibility(View.GONE);
                    showMore = true;
                }
            } else {
                action1Button.setVisibility(View.GONE);
            }
            if (options.size() >= 2) {
                Item item = options.get(1);
                // For example, with 304 px free, a first label of 200 px shows action1. A second
                // label of 150 px brings the total to 350, which hides action2 and turns on the
                // more button.
                buttonRequiredWidth += measureTextWidth(item.getValue(), displayMetrics);
                if (screenWidth > buttonRequiredWidth) {
                    action2Button.setVisibility(View.VISIBLE);
                    action2Button.setText(item.getValue());
                    moreActionsButton.setVisibility(View.GONE);
                } else {
                    action2Button.setVisibility(View.GONE);
                    showMore = true;
                }
            } else {
                action2Button.setVisibility(View.GONE);
            }
            // Has the final say over the GONE values set above: the more button shows whenever a
            // label did not fit or there are more than two items.
            if (showMore || options.size() > 2) {
                moreActionsButton.setVisibility(View.VISIBLE);
            } else {
                moreActionsButton.setVisibility(View.GONE);
            }
        }

        /**
         * getCount picks the overlay state: 0 idle, 1 checking, 2 failed with progress text, 3
         * downloading then completed, 4 offline. Any other value leaves the overlay as it was.
         */
        private void updateProgress() {

            switch (asset.getCount()) {
                case 0:
                    downloadOverlay.showIdleState();
                    break;
                case 1:
                    downloadOverlay.showCheckingState();
                    break;
                case 2:
                    downloadOverlay.showFailedState();
                    downloadOverlay.updateProgressText(
                            asset.getVersion()
                            , asset.getTags().size()
                            , asset.getPosition());
                    break;
                case 3:
                    downloadOverlay.showDownloadingState();
                    downloadOverlay.showCompletedState();
                    break;
                case 4:
                    downloadOverlay.showOfflineState();
                    break;
                default:
                    break;
            }
        }

        /**
         * Spins the status icon while the record is locked, the flag that selectByNames sets.
         */
        private void updateStatusIndicator() {
            if (asset.isLocked()) statusIndicator.startSpinning();
            else statusIndicator.stopSpinning();
        }

        /**
         * getCoverUrl picks the icon. Only DRAFT and DONE show one; every other value hides both
         * the icon and its container.
         */
        private void updateStatusIcon() {
            switch (asset.getCoverUrl()) {
                case "DRAFT":
                    statusIcon.setImageResource(R.drawable.ic_edit_black);
                    statusIcon.setVisibility( View.VISIBLE);
                    statusContainer.setVisibility(View.VISIBLE);
                    break;
                case "DONE":
                    statusIcon.setImageResource(R.drawable.ic_sync_record);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusContainer.setVisibility(View.VISIBLE);
                    break;
                case "SAVED":
                    statusIcon.setVisibility(View.GONE);
                    statusContainer.setVisibility(View.GONE);
                    break;
                default:
                    statusIcon.setVisibility(View.GONE);
                    statusContainer.setVisibility(View.GONE);
            }
        }

        /**
         * A retry from the overlay is reported as an item tap. The adapter's listener may never
         * have been set, hence the null checks in these three callbacks.
         */
        @Override
        public void onRetry() {
            if (listener != null) listener.onItemTap(asset);
        }

        @Override
        public void onStart() {
            if (listener != null) listener.onPrimaryAction(asset);
        }

        @Override
        public void onCancel() {
            if (listener != null) listener.onSecondaryAction(asset);
        }

        /**
         * Holders are reused across records, so each branch below sets both the shown and the
         * hidden state rather than relying on defaults.
         */
        public void bindAsset(Record asset) {
            this.asset = asset;
            // An empty title shows "Draft" for DRAFT records and blank text otherwise, which also
            // clears the previous record's title.
            if(TextUtils.isEmpty(asset.getTitle()) ) {
                if("DRAFT".equals(asset.getCoverUrl())){
                    title.setText("Draft");
                } else {
                    title.setText("");
                }
            }else {
                title.setText(asset.getDecodedTitle());
            }
            subtitle.setText(asset.getDecodedDescription());
            // isVisible drives the row's selected state, which deselectAll clears.
            rootView.setSelected(asset.isVisible());

            ImageLoader.getInstance().loadUrl(
                    AppUtils.baseUrl + asset.getSubtitle(),
                    R.drawable.ic_default_form, image);

            // The second, smaller image only appears when the summary refers to an image.
            if (!AppUtils2.isNoImage(asset.getSummary())) {
                choiceListContainer.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().loadUrl(
                        AppUtils.baseUrl +
                                asset.getSummary(),
                        R.drawable.ic_default_form,
                        choiceListStatusIcon);
            } else {
                choiceListContainer.setVisibility(View.GONE);
            }

            // Only SAVED records use the download overlay. Max progress is 100 per tag, so three
            // tags give 300, and getRank supplies the current progress.
            if("SAVED".equals(asset.getCoverUrl())){
                downloadOverlay.setVisibility(View.VISIBLE);
                    if (asset.getTags() != null) {
                        downloadOverlay.setMaxProgress(asset.getTags().size() * 100);
                        downloadOverlay.updateProgress(
                                asset.getVersion()
                                , asset.getTags().size()
                                , asset.getPosition());
                    }
                    downloadOverlay.setProgress(asset.getRank());
                    updateProgress();
            }else {
                downloadOverlay.setVisibility(View.GONE);
            }

            // These helpers read this.asset, so they must run after it is assigned at the top of
            // this method.
            layoutActionButtons();
            updateStatusIcon();
            updateStatusIndicator();
        }

        @Override
        public void onClick(View v) {
            // Only the buttons wired in the constructor arrive here, so with ownerId "T" just
            // view_asset does.
            switch (v.getId()) {
                case R.id.action1:
                    notifyAction1();
                    break;
                case R.id.action2:
                    notifyAction2();
                    break;
                case R.id.moreActions:
                    showMoreMenu();
                    break;
                case R.id.view_asset:
                    listener.onViewAsset(asset);
                    break;
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // Returns false, leaving the press unconsumed, when no listener is set or the record
            // is disabled.
            if (listener == null) return false;
            if (!asset.isEnabled()) return false;
            listener.onItemLongPress(asset);
            return true;
        }

        /**
         * getItemValue maps the picked title back to an id. The listener is told even when that id
         * is -1, and the method returns false only in that case.
         */
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            String value = item.getTitle().toString();
            long id = asset.getItemValue(value);

            listener.onActionSelected(asset, new Item(value, id));
            if (id == -1) return false;
            return true;
        }

        public void setListener(OnAssetActionListener listener) {
            this.listener = listener;
        }
    }

    /**
     * Keeps the caller's list reference, so the caller's later changes to it show up here.
     */
    public AssetListAdapter(List<Record> items, String ownerId) {
        this.items = items;
        this.ownerId = ownerId;
    }

    /**
     * Only rows bound after this call receive the listener, because holders get it in
     * onBindViewHolder.
     */
    public void setListener(OnAssetActionListener listener) {
        this.listener = listener;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (holder instanceof AssetViewHolder) {
            AssetViewHolder vh = (AssetViewHolder) holder;
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    /**
     * Null entries map to type 2, the load-more row, and records map to type 1; onCreateViewHolder
     * relies on these two numbers.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) == null) return 2;
        return 1;
    }

    /**
     * Clears the selected flag on each non-null record. No change is notified, so rows show the
     * change only when they are bound again.
     */
    public void deselectAll() {

        for (Record item : items) {
            if (item != null) item.setVisible(false);
        }

    }

    /**
     * Removes the null entry only when pendingIndex is set and still inside the list, then resets
     * it to -1.
     */
    public void removePendingItem() {
        if (pendingIndex != -1 && hasPendingItem()) {
            items.remove(pendingIndex);
            notifyItemRemoved(pendingIndex);
            pendingIndex = -1;
        }
    }

    /**
     * Appends a null entry at the end and records its index. Nothing is added while an index is
     * already recorded, unless the list is empty.
     */
    public void addPendingItem() {
        if (pendingIndex == -1 || items.size() == 0) {
            items.add(null);
            pendingIndex = items.size() - 1;
            notifyItemInserted(pendingIndex);
        }
    }

    /**
     * Locks each record whose key equals any of the given names, skipping null entries and null
     * keys. Locked rows spin their status icon when they are next bound.
     */
    public void selectByNames(String[] detail) {
        for (String item : detail) {
            for (Record value : items) {
                if (value != null) {
                    if (value.getKey() != null && value.getKey().equals(item))
                        value.setLocked(true);
                }
            }
        }
    }

    /**
     * Clicks from both asset rows and the load-more row end up here and go to the listener from
     * setClickListener, if one is set.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null)
            clickListener.onClick(v);
    }

    /**
     * Load-more rows need no binding. Asset rows get the adapter's current listener before
     * bindAsset so their callbacks report to it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ReferenceListAdapter.LoadMoreViewHolder) return;
        if (holder instanceof AssetViewHolder) {
            AssetViewHolder vh = (AssetViewHolder) holder;
            Record asset = items.get(position);
            vh.setListener(listener);
            vh.bindAsset(asset);
        }
    }

    /**
     * Both row kinds use the adapter as their click listener. The asset row also gets ownerId so
     * its holder can choose which buttons to wire.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            View pendingRow = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recycler_view_load_more, null);
            pendingRow.setOnClickListener(this);
            return new ReferenceListAdapter.LoadMoreViewHolder(pendingRow);
        }

        if (viewType == 1) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_asset_form_objects, null);
            row.setOnClickListener(this);
            return new AssetViewHolder(row, ownerId);
        }
        return null;
    }

    /**
     * True while pendingIndex is still a valid position. With 3 entries, index 2 passes and 3
     * fails.
     */
    private boolean hasPendingItem() {
        return pendingIndex <= items.size() - 1;
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
    }
}
