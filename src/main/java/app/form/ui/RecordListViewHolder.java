/*
 * Shows a choice-list widget as a grid of selectable rows and writes the picked rows back into the
 * widget as JSON. bind stores the widget, then bindChildList parses the choices grid and the
 * stored value into ColumnSelection rows, marks the grid rows whose serialized columns match a
 * stored row, and hands both lists to a GridChoiceAdapter. When the adapter reports a change,
 * onSelectionChanged serializes the selected rows into the value, refreshes icons and validation,
 * and asks the listeners to focus this position. For the "grid_list" subtype, checks of the second
 * column against "yes" drive a red box and a failed status icon.
 */
package app.form.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.form.ChoiceListWidget;
import app.form.Widget;
import app.listener.ChoiceListListener;
import app.model.ColumnChoice;
import app.model.ColumnSelection;
import app.ui2.GridChoiceAdapter;
import app.util.AppUtils2;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// View holder for a grid choice list widget
public class RecordListViewHolder extends WidgetViewHolder implements ChoiceListListener {


    private AxListWithEmptyView recordList;
    /**
     * Grid rows that matched the stored value. Each populateGridRowData call replaces this list,
     * and it then becomes the adapter's initial selection.
     */
    private List<ColumnSelection> selectedRows = new ArrayList<>();
    private GridChoiceAdapter mGridChoiceAdapter;
    private TextView valueView;
    private View redBox;
    /**
     * Set in bind before any parsing, because parseRow reads its display value for every column.
     */
    private ChoiceListWidget widget;



    public RecordListViewHolder(View view, boolean isEditable) {
        super(view, isEditable);
        statusIcon = view.findViewById(R.id.mandatoryIcon);
        valueView = view.findViewById(R.id.textValueWidgetValue);
        recordList = view.findViewById(R.id.rvChildRecordList);
        redBox = view.findViewById(R.id.redBox);

    }

    /**
     * Parses the widget value as a JSON array of arrays, giving one list of ColumnChoice per inner
     * array. A blank or malformed value makes the JSONArray constructor throw; the exception is
     * caught and the result is an empty list. Rows parsed before a failing element are kept.
     */
    private List<List<ColumnChoice>> getColumnChoicesValue(ChoiceListWidget choiceListWidget) {

        List<List<ColumnChoice>> rows = new ArrayList<>();
        List<ColumnChoice> row;
        try {
            JSONArray jsonArray = new JSONArray(choiceListWidget.getValue());
            boolean valueBlank = AppUtils2.isBlank(choiceListWidget.getValue());

            if (!valueBlank && AppUtils2.isJsonArray(choiceListWidget.getValue())) {
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONArray value_row = jsonArray.getJSONArray(i);
                    row = parseRow(value_row);
                    rows.add(row);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return rows;
    }

    //Method to generate list of column object in a row
    private List<ColumnSelection> populateGridRowData(ChoiceListWidget choiceListWidget) {

        // Reset here so matches from a previous bind are not carried into the adapter.
        selectedRows = new ArrayList<>();

        List<ColumnChoice> row;

        ColumnSelection columnSelectionRow;

        List<ColumnSelection> ColumnSelectionRows = new ArrayList<>();

        List<List<ColumnChoice>> value_rows = getColumnChoicesValue(choiceListWidget);

        boolean valueExists = AppUtils2.isJsonArray(choiceListWidget.getChoicesGrid());

        // A choices grid that is not a JSON array gives an empty grid.
        if (valueExists) {
            JSONArray grid_row;

            try {
                JSONArray jsonArray = new JSONArray(choiceListWidget.getChoicesGrid());
                for (int i = 0; i < jsonArray.length(); i++) {

                    grid_row = jsonArray.getJSONArray(i);
                    row = parseRow(grid_row);
                    // Each grid row starts unselected and is selected only when its serialized
                    // columns equal some stored row. For example, grid row ["Pump","Yes"] matches
                    // the stored value [["Pump","Yes"]]. The break stops at the first match, so a
                    // row is added to selectedRows once.
                    columnSelectionRow = new ColumnSelection(row, false);

                    for (int j = 0; j < value_rows.size(); j++) {
                        if (rowsEqual(row, value_rows.get(j))) {
                            columnSelectionRow.setAllSelected(true);
                            selectedRows.add(columnSelectionRow);
                            break;
                        }
                    }
                    ColumnSelectionRows.add(columnSelectionRow);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return ColumnSelectionRows;
    }

    /**
     * Rows match when their ColumnChoice.toJsonString forms are the same string, so column order
     * and everything that serialization includes must agree.
     */
    private boolean rowsEqual(List<ColumnChoice> row1, List<ColumnChoice> row2) {
        String s_row1 = ColumnChoice.toJsonString(row1);
        String s_row2 = ColumnChoice.toJsonString(row2);
        return s_row1.equals(s_row2);
    }


    /**
     * A row that fails isJsonArrayValid becomes an empty list. Otherwise each column is built from
     * its string form and passed, with its index k and the widget's display value, to
     * ColumnChoice.selectMatching.
     */
    private List<ColumnChoice> parseRow(JSONArray array) {
        List<ColumnChoice> row = new ArrayList<>();
        if (AppUtils2.isJsonArrayValid(array)) {
            for (int k = 0; k < array.length(); k++) {
                ColumnChoice choice = new ColumnChoice(array.optString(k));
                ColumnChoice.selectMatching(widget.getDisplayValue(), k, choice);
                row.add(choice);
            }
        }

        return row;
    }

    /**
     * Serializes the adapter's selected rows into the shape that getColumnChoicesValue reads back:
     * each row becomes an array of its column names, and rows with no columns are dropped.
     * Selected rows ["Pump","Yes"] and ["Valve","No"] give [["Pump","Yes"],["Valve","No"]].
     */
    private JSONArray getJsonArray() {
        List<ColumnSelection> selection = mGridChoiceAdapter.getSelectedItems();
        JSONArray rootArray = new JSONArray();
        for (ColumnSelection r : selection) {
            JSONArray rowArray = new JSONArray();
            for (ColumnChoice c : r.getColumns()) {
                rowArray.put(c.getName());
            }

            if (rowArray.length() > 0) {
                rootArray.put(rowArray);
            }
        }

        return rootArray;
    }

    /**
     * Walks the grid in order and stops at the first row that matches a stored row. The result is
     * true only if that row has at least two columns and the second is named "yes" in any case.
     * With grid [["Pump","No"],["Valve","Yes"]] and stored [["Valve","Yes"]], the first match is
     * Valve, so the result is true.
     */
    private boolean hasYesSecondValue(ChoiceListWidget choiceListWidget) {
        List<ColumnChoice> selectionRow = new ArrayList<>();
        List<ColumnChoice> row;

        List<List<ColumnChoice>> value_rows = getColumnChoicesValue(choiceListWidget);

        boolean valueExists = AppUtils2.isJsonArray(choiceListWidget.getChoicesGrid());

        if (valueExists) {
            JSONArray value_row;

            try {
                JSONArray jsonArray = new JSONArray(choiceListWidget.getChoicesGrid());
                for (int i = 0; i < jsonArray.length(); i++) {

                    value_row = jsonArray.getJSONArray(i);
                    row = parseRow(value_row);

                    ColumnSelection columnSelection = new ColumnSelection(row, false);
                    for (int j = 0; j < value_rows.size(); j++) {
                        if (rowsEqual(row, value_rows.get(j))) {
                            columnSelection.setAllSelected(true);
                            selectionRow.addAll(row);
                            break;
                        }
                    }
                    if (!selectionRow.isEmpty()) {
                        break;
                    }
                }
                return (!selectionRow.isEmpty() && selectionRow.size() > 1 && selectionRow.get(1).getName().equalsIgnoreCase("yes"));


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Unlike hasYesSecondValue, this collects every grid row that matches a stored row and returns
     * true if any of them has "yes" as its second column name. Any exception while parsing is
     * caught and gives false.
     */
    private boolean hasFailedRow(ChoiceListWidget choiceListWidget) {
        List<ColumnChoice> selectionRow;
        List<ColumnChoice> row;

        ArrayList<List<ColumnChoice>> selectionRows = new ArrayList<>();

        List<List<ColumnChoice>> value_rows = getColumnChoicesValue(choiceListWidget);

        boolean valueExists = AppUtils2.isJsonArray(choiceListWidget.getChoicesGrid());

        if (valueExists) {
            JSONArray grid_row;

            try {
                JSONArray jsonArray = new JSONArray(choiceListWidget.getChoicesGrid());
                for (int i = 0; i < jsonArray.length(); i++) {

                    grid_row = jsonArray.getJSONArray(i);
                    row = parseRow(grid_row);

                    ColumnSelection columnSelection = new ColumnSelection(row, false);
                    for (int j = 0; j < value_rows.size(); j++) {
                        selectionRow = new ArrayList<>();
                        if (rowsEqual(row, value_rows.get(j))) {
                            columnSelection.setAllSelected(true);
                            selectionRow.addAll(row);
                            selectionRows.add(selectionRow);
                            break;
                        }
                    }
                }

                if (!selectionRows.isEmpty()) {
                    for (int k = 0; k < selectionRows.size(); k++) {
                        selectionRow = selectionRows.get(k);
                        if (selectionRow.size() > 1 && selectionRow.get(1).getName().equalsIgnoreCase("yes")) {
                            return true;
                        }
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    @Override
    public void requestFocus() {
        recordList.requestFocus();
    }

    /**
     * Reports this holder's adapter position to the form's selection listener, if one is set.
     */
    private void notifySelectionChanged() {
        if (selectionListener != null) selectionListener.onItemSelected(getAdapterPosition());
    }

    /**
     * populateGridRowData must run before setSelectedItems, because it is what fills selectedRows.
     * A display value of "first_column" lays the grid out horizontally; any other value lays it
     * out vertically.
     */
    private void bindChildList(ChoiceListWidget choiceListWidget) {
        List<ColumnSelection> data_rows = populateGridRowData(choiceListWidget);

        mGridChoiceAdapter = new GridChoiceAdapter(
                data_rows,
                choiceListWidget,
                editable);


        mGridChoiceAdapter.setSelectionListener(this);
        mGridChoiceAdapter.setSelectedItems(selectedRows);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.VERTICAL, false);
        if (widget.getDisplayValue().equals("first_column")) {
            mLayoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        }

        recordList.setLayoutManager(mLayoutManager);

        recordList.setAdapter(mGridChoiceAdapter);

    }

    /**
     * Order matters. The value is written first so that isValueEmpty and hasFailedRow see the new
     * selection, and updateFailureIcon runs after setStatusIcon so the failed image replaces the
     * tick or the mandatory mark.
     */
    private void saveSelection() {
        widget.setValue(getJsonArray().toString());
        notifySelectionChanged();
        setStatusIcon(widget.isRequired(), widget.isValueEmpty());
        updateFailureIcon(widget);
    }

    private void updateGridIndicator(ChoiceListWidget w) {
        try {
            // The box is hidden first. It then shows only when validation is pending, the subtype
            // is "grid_list" and the first matched row has "yes" as its second column.
            redBox.setVisibility(View.GONE);

            if (isValidationPending()) {
                if ("grid_list".equals(w.getSubType())) {
                    if (hasYesSecondValue(w))
                        redBox.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * This can only switch the icon to the failed image; with no failed row it leaves whatever
     * setStatusIcon set.
     */
    private void updateFailureIcon(ChoiceListWidget w) {
        try {
            if ("grid_list".equals(w.getSubType())) {
                if (hasFailedRow(w)) {
                    statusIcon.setVisibility(View.VISIBLE);
                    statusIcon.setImageResource(R.drawable.ic_report_problem_failed);
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Called by the adapter after the user changes the selection. bindValidation runs a fresh
     * validation on the new value and may show or hide the row; both focus listeners are then
     * asked to focus this position.
     */
    @Override
    public void onSelectionChanged(int position) {

        saveSelection();


        bindValidation(widget);
        if (primaryListener != null)
            primaryListener.onFocusRequest(getAdapterPosition(), true);
        if (secondaryListener != null)
            secondaryListener.onFocusRequest(getAdapterPosition(), true);

    }

    /**
     * super.bind handles the shared views first. widget is assigned before bindChildList because
     * parseRow depends on it, and the failure icon is applied last so it overrides the status
     * icon.
     */
    @Override
    public void bind(Widget w) {
        super.bind(w);
        widget = (ChoiceListWidget) w;
        setStatusIcon(w.isRequired(), w.isValueEmpty());
        ChoiceListWidget choiceListWidget = (ChoiceListWidget) w;
        bindChildList(choiceListWidget);
        updateGridIndicator(choiceListWidget);
        updateFailureIcon(choiceListWidget);
    }


}
