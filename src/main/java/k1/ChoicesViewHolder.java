/*
 * Shows a ChoiceListWidget's text choices in a one-row horizontal RecyclerView and keeps the
 * widget's value in step with taps. bind sets the adapter's style, single-choice flag and choice
 * lines, then restores the selection from the widget's value, a JSON array of strings mapped
 * through localizeChoice. On a tap, which only editable holders handle, the adapter's selection is
 * mapped through localizeValue and saved as a JSON array string. The listeners, status icon and
 * validation are then updated. bind must run before any tap, since saving reads model.
 */
package k1;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.zalretix.digitalclipboard.R;

import app.ui2.InlineChoiceAdapter;

import app.form.ui.Recyclable;
import app.form.ui.WidgetViewHolder;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

import app.form.ChoiceListWidget;
import app.form.Widget;

/**
 * ChoicesViewHolder manages the view for a ChoiceListWidget, which is a list of choices displayed as text and
 * selected by tapping on one of the choices.
 */
public class ChoicesViewHolder extends WidgetViewHolder implements Recyclable {
    private InlineChoiceAdapter adapter;
    private ChoiceListWidget model;
    private Set<String> selectedValues = new LinkedHashSet<>();
    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layoutManager;

    public ChoicesViewHolder(View view, boolean editable, boolean isOneLineItem) {
        super(view, editable);

        adapter = new InlineChoiceAdapter();

        // A single row laid out horizontally, so the choices scroll sideways.
        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.HORIZONTAL);

        statusIcon = view.findViewById(R.id.mandatoryIcon);
        recyclerView = view.findViewById(R.id.fixedChoicesRecyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        adapter.setOneLine(isOneLineItem);

        adapter.setSelectable(editable);
        // Read-only holders get no listener, so they never write a value back.
        if (editable) {
            adapter.setChoiceListener(this::onChoiceSelected);
        } else {
            adapter.setChoiceListener(null);
        }
    }

    private JSONArray buildValuesJson() {
        JSONArray json = new JSONArray();
        Iterator<String> iterator = selectedValues.iterator();
        while (iterator.hasNext()) {
            // Each selected value is localized before it is stored, when a localized mapping exists.
            String value = iterator.next();
            String localized = model.localizeValue(value);
            if (localized != null) {
                json.put(localized);
            } else {
                json.put(value);
            }
        }
        return json;
    }

    /**
     * Handles the case when one of the choices has been selected
     */
    private void onChoiceSelected(int position, String key) {
        // The adapter holds the selection; the holder copies it before saving.
        selectedValues = adapter.getSelectedItems();

        // Saving comes before bindValidation, so validation sees the new value.
        saveAndNotify();

        adapter.notifyItemChanged(position);

        // Scrolls the tapped choice into view in the horizontal row.
        layoutManager.scrollToPosition(position);

        if (model != null) {
            bindValidation(model);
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
        // Stored as JSON array text, for example ["Yes","No"].
        model.setValue(array.toString());
        notifyListener();
        setStatusIcon(model.isRequired(), model.isValueEmpty());
    }

    private void restoreSelection(String json) {
        try {
            // An empty value leaves the adapter's selection untouched; malformed JSON is logged
            // and ignored.
            if (!json.isEmpty()) {
                JSONArray array = new JSONArray(json);
                Set<String> choicesToSelect = new LinkedHashSet<>();
                for (int i = 0; i < array.length(); i++) {
                    // Each stored value passes through localizeChoice before it is selected in the
                    // adapter.
                    String value = model.localizeChoice(array.optString(i));
                    choicesToSelect.add(value);
                }
                adapter.selectItems(choicesToSelect);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void bind(Widget widget) {
        model = (ChoiceListWidget) widget;
        super.bind(model);
        adapter.setStyle(widget);
        adapter.setSingleChoice(model.isMultiSelect());
        // Clearing keeps a recycled holder from holding the previous widget's selection.
        selectedValues.clear();
        applyOptions();

        // The choice lines are set first, so the restored values are selected against this
        // widget's items.
        restoreSelection(widget.getValue());

        setStatusIcon(widget.isRequired(), widget.isValueEmpty());

    }

    @Override
    public void requestFocus() {
        recyclerView.requestFocus();
        if (secondaryListener != null) {
            secondaryListener.onFocusRequest(getAdapterPosition(), true);
        }
    }

    private void applyOptions() {
        adapter.setItems(model.getChoiceLines());
    }

}
