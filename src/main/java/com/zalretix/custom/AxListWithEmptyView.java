/*
 * Wraps a RecyclerView and an EmptyView, both inflated from one layout in the constructor, and
 * shows one or the other depending on whether the current adapter has items. setAdapter moves a
 * single shared adapter observer from the old adapter to the new one. After that, each change,
 * insert or remove notification re-runs the visibility check and is then passed on to the optional
 * AdapterDataChangeObserver. The show methods change what the EmptyView contains, not whether it
 * is visible; updateEmptyState alone decides that.
 */
package com.zalretix.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;

public class AxListWithEmptyView extends LinearLayout {

    private EmptyView emptyView;
    private RecyclerView recyclerView;
    private AdapterDataChangeObserver dataChangeObserver;


    public AxListWithEmptyView(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Update visibility of empty view and recycler view
     */
    void updateEmptyState() {
        // Does nothing until both an empty view and an adapter exist; with no adapter, both views
        // keep their current visibility. Example: an adapter reporting 0 items shows the empty
        // view and hides the list, while 3 items does the reverse.
        if (emptyView != null && getAdapter() != null) {
            final boolean emptyViewVisible
                    = getAdapter().getItemCount() == 0;

            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
            recyclerView.setVisibility(
                    emptyViewVisible ? GONE : VISIBLE);
        }
    }

    public void initViews(){
        LayoutInflater.from(getContext()).inflate(R.layout.list_with_empty_view_layout, this, true);
        recyclerView = (RecyclerView) findViewById(R.id.ax_custom_recycler_view);
        emptyView = (EmptyView) findViewById(R.id.ax_custom_empty_view);
    }

    /**
     * Registered only on the adapter that setAdapter last received. onItemRangeChanged and
     * onItemRangeMoved are not overridden, so those notifications neither recheck emptiness nor
     * reach dataChangeObserver.
     */
    RecyclerView.AdapterDataObserver adapterObserver
            = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            // The visibility check runs before the listener, so the listener already sees the
            // switched views.
            updateEmptyState();
            if (dataChangeObserver != null) {
                dataChangeObserver.onDataChanged();
            }

        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
            if (dataChangeObserver != null) {
                dataChangeObserver.onItemRangeInserted(positionStart, itemCount);
            }
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
            if (dataChangeObserver != null) {
                dataChangeObserver.onItemRangeRemoved(positionStart, itemCount);
            }
        }
    };

    public void setAdapter(RecyclerView.Adapter adapter) {

        // The old adapter has to be read from the RecyclerView before it is replaced; otherwise
        // the observer would stay registered on it and keep reacting to a list that is no longer
        // shown.
        final RecyclerView.Adapter oldAdapter =
                getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(adapterObserver);
        }
        if (adapter != null) {
            adapter.registerAdapterDataObserver(adapterObserver);
        }
        recyclerView.setAdapter(adapter);

        // Registering an observer fires no notification, so without this call an adapter that is
        // already empty would leave the list visible.
        updateEmptyState();
    }

    public void hideEmptyView() {
        emptyView.hideAll();
    }

    /**
     * The secondary message is set to an empty string and the button is hidden; the fab is left as
     * it was.
     */
    public void showEmptyView(int res, int imageRes) {
        emptyView.showImageAndDescription(res, "",imageRes);
    }

    public void showEmptyViewWithButton(int res, String desc, int imageRes, int buttonRes, OnClickListener onClick) {
        emptyView.showButtonWithImage(res, desc, imageRes, buttonRes, onClick);
    }

    public void showEmptyViewWithImage(String text, int res) {
        emptyView.showImageAndText(text, "", res);
    }


    public RecyclerView.Adapter getAdapter() {
        return recyclerView.getAdapter();
    }

    public EmptyView getEmptyView() {
        return emptyView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void showEmptyViewWithImageAndText(String desc, String desc1, String desc2, int image) {
        emptyView.showImageAndTexts(desc, desc1, desc2, image);
    }

    /**
     * The EmptyView receives desc, desc2 and fabDesc as its three texts, in that order.
     */
    public void showEmptyViewWithFab(String desc, String desc1, String desc2, String fabDesc, int image, View.OnClickListener onClickListener) {
        emptyView.showFabWithImage(desc, desc2,fabDesc,image,onClickListener);
    }

    /**
     * Only swaps the reference and does not add the view to this layout; later visibility updates
     * and show calls act on the new view.
     */
    public void setEmptyView(EmptyView view) {
        emptyView = view;
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setOnAdapterDataChangeObserver(AdapterDataChangeObserver onAdapterDataChangeObserver) {
        dataChangeObserver = onAdapterDataChangeObserver;
    }

    public void setupEmptyView(int titleText) {
        emptyView.showDescriptionOnly(titleText, "");
    }

    public interface AdapterDataChangeObserver {
        void onDataChanged();
        void onItemRangeInserted(int positionStart, int itemCount);
        void onItemRangeRemoved(int positionStart, int itemCount);
    }
}
