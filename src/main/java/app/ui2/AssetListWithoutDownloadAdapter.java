/*
 * Shows the same record list as AssetListAdapter, but its rows have no download overlay and show
 * the record state as a labelled button. It reuses the parent's list, pending-row handling, view
 * types and click forwarding, and changes only the row layout that is inflated and the holder that
 * wraps it. The holder finds its views into its own fields and overrides binding, clicks, long
 * press, menu picks, the overlay callbacks and setListener. Images are drawn rounded: DRAFT and
 * DONE records load from local storage first, and everything else loads from AppUtils.baseUrl.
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
import app.util.AppUtils;
import app.util.AppUtils2;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AssetListWithoutDownloadAdapter extends AssetListAdapter {

    /**
     * Uses the same view types as the parent: 2 gives the load-more row and 1 gives the asset row,
     * which here is inflated from the without-download layout.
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
                    .inflate(R.layout.row_asset_form_objects_without_download, null);
            row.setOnClickListener(this);
            return new AssetWithoutDownloadViewHolder(row, ownerId);
        }
        return null;
    }

    /**
     * Passes items and ownerId straight to the parent, which keeps the list reference and supplies
     * ownerId to onCreateViewHolder.
     */
    public AssetListWithoutDownloadAdapter(List<Record> items, String ownerId) {
        super(items, ownerId);
    }

    /**
     * Built through the one-argument parent constructor, which finds no views, so the parent's
     * view fields stay unset. Binding, clicks, long press, menu picks, the overlay callbacks and
     * setListener are all overridden here to work on this class's own fields.
     */
    static class AssetWithoutDownloadViewHolder extends AssetListAdapter.AssetViewHolder {

        private View rootView;
        private Record asset;

        private TextView title;
        private TextView subtitle;
        private ImageView image;
        private AssetListAdapter.OnAssetActionListener listener;
        private Button action1Button;
        private Button action2Button;
        private Button moreActionsButton;
        private LinearLayout trackingOption;
        private Button viewAssetButton;
        private Button typeButton;
        private FrameLayout image1Container;
        private ImageView choiceListStatusIcon;
        private FrameLayout statusContainer;
        private FrameLayout choiceListContainer;
        /**
         * Kept so that layoutActionButtons can decide whether to show trackingOption again after a
         * record with no items hid it.
         */
        private String ownerId;

        public AssetWithoutDownloadViewHolder(View row, String ownerId) {
            super(row);
            rootView = row;
            this.ownerId = ownerId;
            image = row.findViewById(R.id.image);
            clipImageToOutline();
            title = rootView.findViewById(R.id.title);
            subtitle = rootView.findViewById(R.id.subtitle);
            action1Button = rootView.findViewById(R.id.action1);
            action2Button = rootView.findViewById(R.id.action2);
            moreActionsButton = rootView.findViewById(R.id.moreActions);
            trackingOption = rootView.findViewById(R.id.tracking_option);
            viewAssetButton = rootView.findViewById(R.id.view_asset);
            typeButton = rootView.findViewById(R.id.asset_object_type);
            image1Container = rootView.findViewById(R.id.image1);
            statusContainer = rootView.findViewById(R.id.statusContainer);
            choiceListContainer  = rootView.findViewById(R.id.choiceListStatusContainer);
            choiceListStatusIcon = rootView.findViewById(R.id.asset_object_choice_list_status);
            // Follows the parent's wiring rule: "T" wires only view_asset, and any other value
            // wires the action and more buttons. No status spinner or download overlay is set up
            // here.
            if (ownerId.equals("T")) {
                trackingOption.setVisibility(View.GONE);
                viewAssetButton.setOnClickListener(this);
            } else {
                trackingOption.setVisibility(View.VISIBLE);
                action1Button.setOnClickListener(this);
                action2Button.setOnClickListener(this);
                moreActionsButton.setOnClickListener(this);
            }
            row.setOnLongClickListener(this);

        }

        /**
         * Needed here because the parent's copy is private and works on the parent's image field,
         * which this holder never sets.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        private void clipImageToOutline() {
            image.setClipToOutline(true);
        }

        /**
         * Uses the same 15 dp-scaled measure as the parent to size action labels.
         */
        private float measureTextWidth(String text, DisplayMetrics metrics) {
            Paint paint = new Paint();
            paint.setTextSize((15 * metrics.density));
            return paint.measureText(text);
        }

        /**
         * Fills metrics as a side effect, so density is ready for layoutActionButtons.
         */
        private int getScreenWidth(DisplayMetrics metrics) {
            WindowManager wm = (WindowManager) Axonator.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
            return metrics.widthPixels;
        }

        /**
         * Uses this class's listener and asset, which setListener and bindAsset fill.
         */
        private void notifyAction1() {
            List<Record.Item> options = asset.getItems();
            Record.Item value = options.get(0);
            listener.onActionSelected(asset, value);
        }

        private void notifyAction2() {
            List<Record.Item> options = asset.getItems();
            Record.Item value = options.get(1);
            listener.onActionSelected(asset, value);
        }

        /**
         * Lists every item by its value text; picks come back through this class's
         * onMenuItemClick.
         */
        private void showMoreMenu() {

            PopupMenu moreMenu = new PopupMenu(rootView.getContext(), moreActionsButton);
            for (int i = 0; i < asset.getItems().size(); i++) {
                Record.Item item = asset.getItems().get(i);
                moreMenu.getMenu()
                        .add(item.getValue());
            }
            moreMenu.show();
            moreMenu.setOnMenuItemClickListener(this);
        }

        /**
         * Follows the parent's fitting rule and margins, where a worked example shows the
         * arithmetic. It also hides trackingOption when there are no items.
         */
        private void layoutActionButtons() {
            List<Record.Item> options = asset.getItems();
            if (options.size() == 0) {
                action1Button.setVisibility(View.GONE);
                action2Button.setVisibility(View.GONE);
                moreActionsButton.setVisibility(View.GONE);
                trackingOption.setVisibility(View.GONE);
                return;
            }
            // Holders are reused, and a previous record with no items may have hidden
            // trackingOption, so rows whose ownerId is not "T" must show it again.
            if (!ownerId.equals("T")) {
                trackingOption.setVisibility(View.VISIBLE);
            }
            // Screen width in pixels minus the space taken by the rest of the row
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The left operand runs first, so getScreenWidth fills density before it is multiplied
            // here.
            float screenWidth = this.getScreenWidth(displayMetrics) - (36 * 2 + 30) * displayMetrics.density;
            screenWidth -= 90 * displayMetrics.density;
            screenWidth -= 30 * displayMetrics.density;
            screenWidth -= 20 * displayMetrics.density;
            screenWidth -= 50;
            boolean showMore = false;
            float buttonRequiredWidth = 0;
            if (options.size() >= 1) {
                Record.Item item = options.get(0);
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
            // The width is cumulative again, so action2 only shows when both labels fit together.
            if (options.size() >= 2) {
                Record.Item item = options.get(1);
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
            // Decides the more button last, overriding the GONE set in the branches above whenever
            // a label did not fit or there are more than two items.
            if (showMore || options.size() > 2) {
                moreActionsButton.setVisibility(View.VISIBLE);
            } else {
                moreActionsButton.setVisibility(View.GONE);
            }
        }

        /**
         * The type button carries the state as text, icon and background, and unknown states hide
         * it. It is made visible first so that a reused row hidden by an unknown state shows
         * again.
         */
        private void updateStatusIcon() {
            typeButton.setVisibility(View.VISIBLE);
            switch (asset.getCoverUrl()) {
                case "DRAFT":
                    typeButton.setText("Draft");
                    typeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_black,
                            0,0,0);
                    typeButton.setBackgroundResource(R.drawable.background_data_list_view_draft);
                    break;
                case "DONE":
                    typeButton.setText("Done");
                    typeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sync_data_list_view,
                            0,0,0);
                    typeButton.setBackgroundResource(R.drawable.background_data_list_view_synch);
                    break;
                case "SAVED":
                    typeButton.setText("Saved");
                    typeButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_save_file_option,
                            0,0,0);
                    typeButton.setBackgroundResource(R.drawable.background_data_list_view_download);
                    break;
                default:
                    typeButton.setVisibility(View.GONE);
            }
        }

        /**
         * Loads the main image, then decides what the small choice-list image does. DRAFT and DONE
         * use a file named by getSubtitle under the storage directory when it exists, and
         * otherwise the same name under AppUtils.baseUrl. SAVED goes to the URL directly, and
         * other states load nothing here.
         */
        private String loadImages(Record asset) {

            String url = asset.getSubtitle();

            switch (asset.getCoverUrl()) {
                case "DRAFT":
                case "DONE":
                    url = Axonator.getStorageDirectory() + "/" + asset.getSubtitle();
                    File file = new File(url);
                    if(file.exists()){
                        ImageLoader.getInstance().loadFileRounded(
                                new File(url),
                                R.drawable.ic_default_form, image
                                , 150);
                    } else {
                        url = AppUtils.baseUrl + asset.getSubtitle();
                        ImageLoader.getInstance().loadUrlRounded(
                                url,
                                R.drawable.ic_default_form, image
                                , 150);
                    }
                    break;
                case "SAVED":
                    url = AppUtils.baseUrl + asset.getSubtitle();
                    ImageLoader.getInstance().loadUrlRounded(
                            url,
                            R.drawable.ic_default_form, image
                            , 150);
                    break;
                default:
                    break;
            }

            // With no main image but a summary image, the summary takes the main slot and the
            // small container is hidden. With a main image, the summary image, if any, goes to the
            // small icon.
            if (AppUtils2.isNoImage(asset.getSubtitle())) {
                if (!AppUtils2.isNoImage(asset.getSummary()))  {
                    ImageLoader.getInstance().loadUrlRounded(
                            AppUtils.baseUrl + asset.getSummary(),
                            R.drawable.ic_default_form, image
                            , 150);
                    choiceListContainer.setVisibility(View.GONE);
                }
            }else {
                if (!AppUtils2.isNoImage(asset.getSummary())) {
                    choiceListContainer.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().loadUrlRounded(
                            AppUtils.baseUrl +
                                    asset.getSummary(),
                            R.drawable.ic_default_form,
                            choiceListStatusIcon
                            , 60);
                } else {
                    choiceListContainer.setVisibility(View.GONE);
                }
            }

            // Returns the last path or URL built, or the raw subtitle for states not listed above.
            return url;
        }

        /**
         * Mirrors the parent's overlay callbacks with the same null checks, reporting to this
         * class's listener.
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
         * Applies the same title, subtitle and selection rules as the parent, without the spinner
         * or download overlay.
         */
        @Override
        public void bindAsset(Record asset) {
            this.asset = asset;
            if (TextUtils.isEmpty(asset.getTitle())) {
                if ("DRAFT".equals(asset.getCoverUrl())) {
                    title.setText("Draft");
                } else {
                    title.setText("");
                }
            } else {
                title.setText(asset.getDecodedTitle());
            }
            subtitle.setText(asset.getDecodedDescription());
            rootView.setSelected(asset.isVisible());

            // Hides the image area only when neither subtitle nor summary refers to an image;
            // loadImages then fills whichever images remain.
            if(AppUtils2.isNoImage(asset.getSubtitle()) && AppUtils2.isNoImage(asset.getSummary())){
                image1Container.setVisibility(View.GONE);
            }else{
                image1Container.setVisibility(View.VISIBLE);
            }

           loadImages(asset);
            layoutActionButtons();
            updateStatusIcon();

        }

        @Override
        public void onClick(View v) {
            // Routes taps the same way as the parent, but uses this class's asset and listener.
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
            // Leaves the press unconsumed when no listener is set or the record is disabled.
            if (listener == null) return false;
            if (!asset.isEnabled()) return false;
            listener.onItemLongPress(asset);
            return true;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Maps the title back to an id and always notifies the listener; it returns false only
            // when the id is -1.
            String value = item.getTitle().toString();
            long id = asset.getItemValue(value);

            listener.onActionSelected(asset, new Record.Item(value, id));
            if (id == -1) return false;
            return true;
        }

        /**
         * Overrides the parent so that the setListener call in onBindViewHolder fills this class's
         * listener field. Without it only the parent's field would be set, and the callbacks here
         * would see null.
         */
        @Override
        public void setListener(AssetListAdapter.OnAssetActionListener listener) {
            this.listener = listener;
        }
    }
}
