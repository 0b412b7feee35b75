/*
 * Shows a grid of app items in a RecyclerView and lets a filter narrow it. Two lists are kept:
 * allItems holds the full set given to setItems and is the list handed to the filter, while items
 * holds the rows on screen. The filter sends matches back through publish, which swaps them into
 * items, redraws the grid and passes them to the result callback. Each row reads its item by
 * adapter position, sets badge, title, label and image, and forwards taps to the click listener;
 * the row at position 0 also asks the onboarding helper to show onboarding.
 */
package app.ui2;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.image.ImageLoader;
import app.util.AppUtils;
import com.zalretix.badgemanager.BadgeView;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.apps.AppItem;
import app.callback.ResultCallback;
import app.filter.AppListFilter;
import app.listener.AppActionListener;

public class AppGridAdapter extends RecyclerView.Adapter<AppGridAdapter.AppViewHolder>
        implements Filterable {

    /**
     * Rows currently shown; getItemCount and bind read from this list, and publish replaces its
     * contents with each filter result.
     */
    private final List<AppItem> items = new ArrayList<>();
    /**
     * Full, unfiltered set; createFilter passes this same list object to the filter, and
     * replaceItems clears and refills it in place rather than assigning a new list.
     */
    private final List<AppItem> allItems = new ArrayList<>();
    private AppClickListener clickListener;
    private AppActionListener onboardingHelper;
    /**
     * When true, setBadge hides the badge whatever the count.
     */
    private final boolean hideBadges;

    private final ResultCallback<List<AppItem>> resultCallback;
    private Filter filter;

    /**
     * Starting from an empty list runs createFilter, so getFilter returns a filter even before any
     * data is set.
     */
    public AppGridAdapter(ResultCallback<List<AppItem>> callback, boolean hideBadges) {
        this.hideBadges = hideBadges;
        this.resultCallback = callback;
        resetItems(Collections.emptyList());
    }

    /**
     * Receives a filter result: it replaces the visible rows, redraws the whole grid, then hands
     * the same list to the result callback.
     */
    private void publish(List results) {
        items.clear();
        items.addAll(results);
        notifyDataSetChanged();
        resultCallback.onResult(results);
    }

    /**
     * A null list clears both lists, leaving an empty grid.
     */
    private void replaceItems(List<AppItem> newItems) {
        allItems.clear();
        items.clear();
        if (newItems != null) {
            allItems.addAll(newItems);
            items.addAll(newItems);
        }
    }

    /**
     * The filter is rebuilt after each data swap so that it is built over the refreshed allItems.
     */
    private void resetItems(List<AppItem> appItems) {
        replaceItems(appItems);
        createFilter();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.row_assets_app, parent, false);
        return new AppViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AppViewHolder viewHolder, int position) {
        // The holder looks up its item by adapter position itself, so position is not passed on.
        viewHolder.bind(onboardingHelper);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<AppItem> data) {
        resetItems(data);
        notifyDataSetChanged();
    }

    public void setClickListener(AppClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private void createFilter() {
        filter = new AppListFilter(allItems, this::publish);
    }

    public void setOnboardingHelper(AppActionListener onboardingHelper) {
        this.onboardingHelper = onboardingHelper;
    }

    public interface AppClickListener {
        void onAppClick(AppItem item);
    }

    /**
     * Non-static so that bind can read the adapter's items, hideBadges and clickListener.
     */
    public class AppViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView labelView;
        private final ImageView imageView;
        private final BadgeView badgeView;
        /**
         * Gravity taken from the layout, kept so a row can restore it after an empty label changed
         * the title's alignment.
         */
        private final int defaultTitleGravity;

        public AppViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tvGridMyApp);
            defaultTitleGravity = titleView.getGravity();
            labelView = (TextView) itemView.findViewById(R.id.llFormLable);
            imageView = (ImageView) itemView.findViewById(R.id.ivGridMyApp);

            LinearLayout layoutView = itemView.findViewById(R.id.layoutGridMyApp);
            badgeView = new BadgeView(itemView.getContext(), layoutView);
        }

        /**
         * A red badge with the count shows only for a positive count while badges are not hidden;
         * zero, a negative count or hideBadges hides it. For a count of 3 the badge reads "3".
         */
        private void setBadge(BadgeView badgeView, final int count) {
            final Context context = itemView.getContext();
            if (count > 0 && !hideBadges) {
                badgeView.setBadgeColor(context.getResources().getColor(R.color.red));
                badgeView.setText(String.valueOf(count));
                badgeView.show();
            } else {
                badgeView.hide();
            }
        }

        /**
         * Label cases: null shows the hint text with the default gravity; empty hides the label
         * and aligns the title to start and vertical center; other text shows it with the default
         * gravity. Every branch sets both visibility and gravity because holders are reused for
         * different items.
         */
        public void bind(AppActionListener onboardingHelper) {
            final AppItem item = items.get(getAdapterPosition());
            setBadge(badgeView, item.getBadgeCount());
            titleView.setText(item.getTitle());
            final String label = item.getLabel();
            if (label != null) {
                if (label.isEmpty()) {
                    labelView.setVisibility(View.GONE);
                    titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                } else {
                    labelView.setVisibility(View.VISIBLE);
                    titleView.setGravity(defaultTitleGravity);
                }
                labelView.setText(label);
            } else {
                labelView.setVisibility(View.VISIBLE);
                titleView.setGravity(defaultTitleGravity);
                labelView.setText(R.string.form_action_label_hint);
            }
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The item's image path is appended to the base URL, with the default form icon as the
            // placeholder image.
            imageLoader.loadUrl(AppUtils.baseUrl + item.getImagePath(),
                    R.drawable.ic_default_form,
                    imageView);
            // The listener is replaced on every bind so a reused row reports the item it currently
            // shows.
            itemView.setOnClickListener((view) -> {
                onItemClick(item, view);
            });
            // Only the first row triggers onboarding, passing the row's view to the helper.
            if (getAdapterPosition() == 0) {
                onboardingHelper.showOnboarding(itemView);
            }
        }

        private void onItemClick(AppItem item, View view) {
            clickListener.onAppClick(item);
        }

    }
}
