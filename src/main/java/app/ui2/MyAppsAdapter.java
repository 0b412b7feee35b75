/*
 * Shows app tiles in a RecyclerView grid with filtering. resetItems builds one copy of the given
 * tiles for display and a separate list for the filter to search. Filter results come back through
 * publish, which replaces the displayed list, passes the result to the callback given in
 * setCallback, and redraws. Each row reads its tile by adapter position and shows the title, a
 * test-version tag, the image, a badge and a faded look for failed tiles. A tap reports the tile's
 * id, and the first row, which has its own view type, asks the listener to show onboarding.
 */
package app.ui2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.util.AppUtils;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.apps.AppTile;
import app.callback.ResultCallback;
import app.filter.TileListFilter;

public class MyAppsAdapter extends RecyclerView.Adapter<MyAppsAdapter.MyAppViewHolder>
        implements Filterable {

    private final MyAppsListener listener;
    /**
     * A separate list from the one the filter holds, so publish can clear and refill it without
     * touching the filter's source.
     */
    private List<AppTile> items;
    private ResultCallback<List<AppTile>> resultCallback;
    private Filter filter;

    /**
     * resetItems runs before the listener is assigned; it only builds the lists and the filter, so
     * nothing reads the listener yet.
     */
    public MyAppsAdapter(List<AppTile> items, MyAppsListener listener) {
        resetItems(items);
        this.listener = listener;
    }

    private void publish(List results) {
        items.clear();
        items.addAll(results);
        // resultCallback is set only through setCallback, which has to be called before a filter
        // result is published.
        resultCallback.onResult(results);
        notifyDataSetChanged();
    }

    /**
     * A null list becomes an empty one. Given three tiles, the display list and the filter each
     * get their own three-element list, so later edits to the caller's list show only after
     * setItems is called again.
     */
    private void resetItems(List<AppTile> items) {
        final List<AppTile> tiles;
        if (items == null) {
            tiles = Collections.emptyList();
        } else {
            tiles = new ArrayList<>(items);
        }
        this.items = new ArrayList<>(tiles);
        this.filter = new TileListFilter(tiles, this::publish);
    }

    @Override
    public MyAppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_my_apps, parent, false);
        return new MyAppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyAppViewHolder holder, int position) {
        holder.bind();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets view type 1 and every other row gets type 0; bind uses type 1 to trigger
        // onboarding, and both types inflate the same layout.
        return position == 0 ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Redraws every row from the current data.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void setItems(List<AppTile> data) {
        resetItems(data);
        notifyDataSetChanged();
    }

    public void setCallback(ResultCallback<List<AppTile>> resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public interface MyAppsListener {
        void onAppSelected(int position);

        void onShowOnboardingWithView(View view);
    }

    class MyAppViewHolder extends RecyclerView.ViewHolder {
        private final RelativeLayout layoutView;
        private final ImageView imageView;
        private final TextView titleView;
        private final TextView badgeView;
        private final TextView versionStatusView;
        private final ImageLoader imageLoader = ImageLoader.getInstance();

        MyAppViewHolder(View itemView) {
            super(itemView);
            layoutView = (RelativeLayout) itemView.findViewById(R.id.layoutGridMyApp);
            titleView = (TextView) itemView.findViewById(R.id.tvGridMyApp);
            imageView = (ImageView) itemView.findViewById(R.id.ivGridMyApp);
            badgeView = (TextView) itemView.findViewById(R.id.badgeCount);
            versionStatusView = (TextView) itemView.findViewById(R.id.tv_test_version_status);
        }

        private void bind() {
            // The click lambda captures this tile, so a reused row reports the tile it currently
            // shows.
            AppTile appItem = items.get(getAdapterPosition());
            itemView.setOnClickListener(view -> onItemClick(appItem, view));
            titleView.setText(appItem.getTitle());

            versionStatusView.setVisibility(appItem.isTestVersion() ? View.VISIBLE : View.GONE);

            // Tile images come from the v2 API URL plus the tile's path, with the large logo as
            // the placeholder.
            imageLoader.loadUrl(AppUtils.apiV2Url + appItem.getPath(), R.drawable.ic_large_logo, imageView);
            updateBadge(badgeView, appItem);
            applyFailedStyle(appItem, layoutView);

            if (getItemViewType() == 1) {
                listener.onShowOnboardingWithView(itemView);
            }
        }

        /**
         * A status of "failed" fades the row to 20% opacity; any other status, including null,
         * restores full opacity, which resets reused rows.
         */
        private void applyFailedStyle(AppTile appItem, RelativeLayout layoutView) {
            final String status = appItem.getStatus();
            if ("failed".equals(status)) {
                layoutView.setAlpha(0.2f);
            } else {
                layoutView.setAlpha(1f);
            }
        }

        /**
         * A positive count shows the number, so 5 shows "5"; zero or less hides the badge.
         */
        private void updateBadge(TextView badgeView, AppTile appItem) {
            final int badgeCount = appItem.getBadgeCount();
            if (badgeCount > 0) {
                badgeView.setVisibility(View.VISIBLE);
                badgeView.setText(String.valueOf(badgeCount));
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }

        private void onItemClick(AppTile appItem, View view) {
            // Reports the tile's id rather than the row's adapter position.
            listener.onAppSelected(appItem.getId());
        }
    }
}
