/*
 * Shows a ChoiceListWidget's choices as images and keeps the widget's value in step with taps. The
 * choices property is parsed as a JSON array of objects whose "txt", "img" and "val" fields become
 * each item's label, image path and key. If it yields no items or fails to parse, a text view is
 * shown instead of the list. bind picks a grid or flexbox layout and the item spacing, loads the
 * items, restores the stored keys and, when editable, installs the click handler that saves the
 * selected keys back as a JSON array string.
 */
package k1;

import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.digitalclipboard.R;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import app.ui2.ImageChoiceAdapter;
import app.ui2.ImageChoiceAdapter.ImageChoiceItem;

import app.form.ui.Recyclable;
import app.form.ui.WidgetViewHolder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.form.ChoiceListWidget;
import app.form.Widget;

import app.util.AppUtils;

/**
 * ImageChoicesViewHolder manages the view for a ChoiceListWidget, which gets items from an json in the
 * choices property.
 */
public class ImageChoicesViewHolder extends WidgetViewHolder implements Recyclable {
    private ImageChoiceAdapter adapter;
    private ChoiceListWidget model;
    /**
     * Filled from the adapter on each click; only the keys of these items are saved.
     */
    private Set<ImageChoiceItem> selectedValues = new LinkedHashSet<>();
    private TextView textView;
    private RecyclerView recyclerView;

    /**
     * Zero offsets, used when the widget asks for no spacing.
     */
    RecyclerView.ItemDecoration emptyDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.setEmpty();
        }
    };

    RecyclerView.ItemDecoration paddingDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The 5 dp border is set as the RecyclerView's padding only when the left padding
            // differs, so it is not reset for every item; clipping is turned off so items can draw
            // into that padding.
            int border = AppUtils.dpToPx(5);
            if (parent.getPaddingLeft() != border) {
                parent.setPadding(border, border, border, border);
                parent.setClipToPadding(false);
            }

            outRect.top = border;
            outRect.bottom = border;
            outRect.left = border;
            outRect.right = border;
        }
    };

    public ImageChoicesViewHolder(View view, boolean isEditable) {
        super(view, isEditable);
        adapter = new ImageChoiceAdapter();
        statusIcon = view.findViewById(R.id.mandatoryIcon);
        textView = view.findViewById(R.id.textValueWidgetValue);
        recyclerView = view.findViewById(R.id.fixedImageChoicesRecyclerView);
        // This flexbox manager is replaced on every bind.
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(view.getContext());
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.CENTER);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private JSONArray buildValuesJson() {
        JSONArray array = new JSONArray();
        try {
            for (ImageChoiceItem item : selectedValues) {
                array.put(item.key);
            }
        } catch (Exception e) {
            // A failure is logged, and the keys added so far are still returned.
            e.printStackTrace();
        }
        return array;
    }

    private void onImageClicked(Widget widget, View view, ImageChoiceItem choiceItem) {

        selectedValues = adapter.getSelectedItems();

        saveAndNotify();

        // A view without a layout position gives a negative value, which skips the item refresh
        // and validation.
        int pos = recyclerView.getChildLayoutPosition(view);
        if (pos >= 0) {
            adapter.notifyItemChanged(pos);
            if (widget != null) {
                bindValidation(widget);
            }
        }

        if (primaryListener != null) {
            primaryListener.onFocusRequest(getAdapterPosition(), true);
        }
        if (secondaryListener != null) {
            secondaryListener.onFocusRequest(getAdapterPosition(), true);
        }
    }

    private void notifyListener() {
        if (selectionListener != null) {
            selectionListener.onItemSelected(getAdapterPosition());
        }
    }

    private void saveAndNotify() {
        JSONArray array = buildValuesJson();
        model.setValue(array.toString());
        notifyListener();
        setStatusIcon(model.isRequired(), model.isValueEmpty());
    }

    private void restoreSelection(String json) {
        try {
            if (!json.isEmpty()) {
                JSONArray array = new JSONArray(json);
                Set<String> choicesToSelect = new LinkedHashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    // Keys are used as stored and matched with selectKeys, with no localization
                    // step.
                    String value = array.optString(i);
                    choicesToSelect.add(value);
                }
                adapter.selectKeys(choicesToSelect);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadImageChoices() {
        try {
            List<ImageChoiceItem> items = new ArrayList<>();
            JSONArray array = new JSONArray(model.getChoices());
            for (int i = 0; i < array.length(); i++) {
                ImageChoiceItem item = new ImageChoiceItem();
                // A non-object element gives null here; the exception this causes is caught below
                // and the text view is shown. Missing fields become empty strings.
                JSONObject jsonObj = array.optJSONObject(i);
                item.label = jsonObj.optString("txt");
                item.imagePath = jsonObj.optString("img");
                item.key = jsonObj.optString("val");
                items.add(item);
            }

            // With no items, the adapter keeps whatever items it had, and only the text view is
            // visible.
            if (items.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                textView.setVisibility(View.GONE);

                adapter.setItems(items);

            } else {
                recyclerView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            recyclerView.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bind(Widget widget) {
        model = (ChoiceListWidget) widget;
        super.bind(model);

        // Any column layout other than "auto-layout" gets a grid with the column count of the layout name,
        // "auto-layout" or none gets a flexbox.
        if (model.getColumnLayout() != null && !model.getColumnLayout().toLowerCase(Locale.ENGLISH).equals("auto-layout")) {
            int spanCount = 2; // default for any other layout name
            // The switch compares the name as written, not lower-cased, so "IMG-COLUMN-3" gets the
            // default of 2 columns, as does any unlisted name.
            switch (model.getColumnLayout()) {
                case "img-column-1":
                    spanCount = 1;
                    break;
                case "img-column-3":
                    spanCount = 3;
                    break;
                case "img-column-4":
                    spanCount = 4;
                    break;
                case "img-column-5":
                    spanCount = 5;
                    break;
                case "img-column-6":
                    spanCount = 6;
                    break;
            }
            // A new manager is made on each bind because a recycled holder may need a different
            // layout.
            GridLayoutManager layoutManager = new GridLayoutManager(itemView.getContext(), spanCount);
            recyclerView.setLayoutManager(layoutManager);
        } else {
            FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(itemView.getContext());
            layoutManager.setFlexDirection(FlexDirection.ROW);
            layoutManager.setJustifyContent(JustifyContent.CENTER);
            recyclerView.setLayoutManager(layoutManager);
        }

        // A noSpace value of "2", or none, keeps padding around the items; any other value removes the spacing.
        recyclerView.removeItemDecoration(emptyDecoration);
        // Both decorations are removed before one is added, so rebinding never stacks them.
        recyclerView.removeItemDecoration(paddingDecoration);
        if (model.getNoSpace() == null || model.getNoSpace().equals("2")) {
            recyclerView.addItemDecoration(paddingDecoration);
            adapter.setCompactLayout(false);
        } else {
            recyclerView.addItemDecoration(emptyDecoration);
            adapter.setCompactLayout(true);
        }

        recyclerView.setAdapter(adapter);

        adapter.setSingleChoice(model.isMultiSelect());
        selectedValues.clear();
        // Items load before restoreSelection, so the stored keys are matched against this widget's
        // choices.
        loadImageChoices();

        restoreSelection(widget.getValue());

        if (editable) {
            // The lambda captures this bind's widget, so clicks validate the widget bound last.
            adapter.setItemClickListener((view, choiceItem) -> onImageClicked(widget, view, choiceItem));
        } else {
            adapter.setItemClickListener(null);
        }

        setStatusIcon(widget.isRequired(), widget.isValueEmpty());
    }

    @Override
    public void requestFocus() {
        recyclerView.requestFocus();
        if (secondaryListener != null) {
            secondaryListener.onFocusRequest(getAdapterPosition(), true);
        }
    }

}
