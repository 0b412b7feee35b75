/*
 * Shows a choice-list widget's grid rows as a selectable vertical list and writes the picked rows
 * back as a JSON array of arrays of column names. refreshWidget leads to setupViews, which calls
 * setupGrid; setupGrid builds gridAllItems from the widget's choicesGrid and marks the rows whose
 * columns match a row in the stored value, putting those rows into gridSelectedItems. Typed search
 * text, or a scan result placed into the search view, filters gridAllItems into a new adapter.
 * Each selection change comes back through onSelectionChanged, which serializes the adapter's
 * selection. After layout, the list height is capped at a share of the screen height.
 */
package app.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.form.ChoiceListWidget;
import app.form.TextSizeUtils;
import app.listener.ChoiceListListener;
import app.model.ColumnChoice;
import app.model.ColumnSelection;
import app.permission2.ScannerPrompt;
import app.scanner.ScannerLauncher;
import app.ui2.GridChoiceAdapter;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation2.TextRequiredValidator;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChoiceSearchFragment extends BaseWidgetFragment<ChoiceListWidget> implements SearchView.OnQueryTextListener, ChoiceListListener {
    private String unitPlain = "";

    private EditText mainText;
    private TextView unitText;
    private AxListWithEmptyView choiceList;
    private SearchView searchView;
    private ImageView filterIcon;
    private ImageView closeIcon;
    private ScannerPrompt scanHelper;
    private AxListWithEmptyView gridList;
    private GridChoiceAdapter gridAdapter;
    private RelativeLayout searchSection;

    /**
     * Rows matched against the stored value; handed to the adapter as its initial selection. Rows
     * are appended here and never removed in this class.
     */
    private List<ColumnSelection> gridSelectedItems = new ArrayList<>();
    /**
     * Unfiltered source for filterGrid, rebuilt by each getGridItems call, so clearing the query
     * brings every row back.
     */
    private List<ColumnSelection> gridAllItems = new ArrayList<>();

    public ChoiceSearchFragment() {
    }

    /**
     * Parses the stored value, for example [["A","1"],["B","2"]], into one column list per row. A
     * null or empty value makes the JSONArray constructor throw; the exception is caught and an
     * empty list is returned. A non-array element also throws, and only the rows parsed before it
     * are kept.
     */
    private List<List<ColumnChoice>> getSelectedItems(ChoiceListWidget choiceListWidget) {
        JSONArray editValueArray;
        List<List<ColumnChoice>> selectedrowList = new ArrayList<>();
        try {
            editValueArray = new JSONArray(choiceListWidget.getValue() == null ? "" : choiceListWidget.getValue());

            if (!AppUtils2.isBlank(choiceListWidget.getValue()) && AppUtils2.isJsonArray(choiceListWidget.getValue())) {
                for (int i = 0; i < editValueArray.length(); i++) {
                    final List<ColumnChoice> selectedColumnList = parseOptions(editValueArray.getJSONArray(i));
                    selectedrowList.add(selectedColumnList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return selectedrowList;
    }

    private List<ColumnSelection> getGridItems(ChoiceListWidget choiceListWidget) {
        JSONArray jsonArrayGrid;
        // Reassigned rather than cleared, so the adapter built from an earlier call keeps its own
        // list.
        gridAllItems = new ArrayList<ColumnSelection>();
        List<List<ColumnChoice>> selectedrowList = getSelectedItems(choiceListWidget);

        if (AppUtils2.isJsonArray(choiceListWidget.getChoicesGrid())) {
            try {
                jsonArrayGrid = new JSONArray(choiceListWidget.getChoicesGrid());
                for (int i = 0; i < jsonArrayGrid.length(); i++) {
                    final List<ColumnChoice> choiceList = parseOptions(jsonArrayGrid.getJSONArray(i));

                    boolean isSelected = false;
                    ColumnSelection colObj = new ColumnSelection(choiceList, isSelected);
                    for (int j = 0; j < selectedrowList.size(); j++) {
                        // Matching goes by the whole row's JSON text, so columns in a different
                        // order do not match.
                        if (sameOptions(choiceList, selectedrowList.get(j))) {
                            colObj.setAllSelected(true);
                            // Only the first stored row that matches is used for each grid row, so
                            // a grid row is added to gridSelectedItems at most once per call.
                            gridSelectedItems.add(colObj);
                            break;
                        }
                    }
                    gridAllItems.add(colObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return gridAllItems;
    }

    @Override
    protected void refreshWidget() {
        // The scan prompt and the validator are created before the base refresh and setupViews
        // run, so they exist by the time the search views are wired up.
        scanHelper = new ScannerPrompt(this.getActivity(), promptMessage, 119);
        stringFormatter = new TextRequiredValidator();
        super.refreshWidget();

        setupViews();
    }

    /**
     * Two rows count as the same only when their serialized JSON strings are equal, column by
     * column and in order.
     */
    private boolean sameOptions(List<ColumnChoice> left, List<ColumnChoice> right) {
        return ColumnChoice.toJsonString(left).equals(ColumnChoice.toJsonString(right));
    }

    private List<ColumnChoice> parseOptions(JSONArray options1) {
        final List<ColumnChoice> choiceList = new ArrayList<>();

        if (AppUtils2.isJsonArray(options1.toString())) {
            for (int i = 0; i < options1.length(); i++) {
                final ColumnChoice columnChoice = new ColumnChoice(options1.optString(i));
                // Each column is passed, with its index, to selectMatching together with the
                // widget's display value before it is added to the row.
                ColumnChoice.selectMatching(widget.getDisplayValue(), i, columnChoice);

                choiceList.add(columnChoice);
            }
        }
        return choiceList;
    }


    @Override
    public void onValueChanged() {
        super.onValueChanged();
        JSONArray jsonArray = new JSONArray();
        // An empty selection is reported as "" rather than "[]", so a widget with nothing picked
        // stores an empty value.
        jsonArray = collectSelected();
        if (jsonArray.length() > 0) {
            valueListener.onValueChanged(jsonArray.toString(), currentWidgetIndex);
        } else {
            valueListener.onValueChanged("", currentWidgetIndex);
        }
        forceValidation();
    }

    /**
     * Builds the value from the adapter's current selection, for example rows (A,1) and (B,2) give
     * [["A","1"],["B","2"]]. Rows with no columns are left out.
     */
    private JSONArray collectSelected() {
        JSONArray jsonArray = new JSONArray();
        for (ColumnSelection object : gridAdapter.getSelectedItems()) {
            JSONArray columnArray = new JSONArray();
            for (ColumnChoice columnSelection : object.getColumns()) {
                columnArray.put(columnSelection.getName());
            }
            if (columnArray.length() > 0) {
                jsonArray.put(columnArray);
            }
        }
        return jsonArray;
    }

    private void setupViews() {

        searchSection.setVisibility(View.GONE);

        TextSizeUtils.applyHintSize(mainText, widget);
        TextSizeUtils.applyPrimarySize(widget, unitText);

        // A missing or empty multi-select flag defaults to "0", which isSingleSelect treats as
        // single-select.
        if (widget.getMultiSelect() == null || widget.getMultiSelect().equals("")) {
            widget.setMultiSelect("0");
        }

        setupGrid(widget);

        AppUtils2.styleSearchText(searchView);

        gridList.setupEmptyView(R.string.empty_screen_no_choice);

        // Unit "kg" gives " (in kg)"; the unit label stays in its layout state when the unit is
        // empty.
        unitPlain = widget.getUnit().isEmpty() ? "" : " (in " + widget.getUnit() + ")";
        if (!AppUtils2.isBlank(unitPlain)) {
            unitText.setVisibility(View.VISIBLE);
            unitText.setText(unitPlain);
        }

        // search bar for more than 10 selected rows, or when bar/QR search is on
        if (gridSelectedItems.size() > 10) {
            searchView.setVisibility(View.VISIBLE);
            // Collapses choice_list to zero height while the search bar is shown.
            choiceList.getLayoutParams().height = 0;
            if (widget.getBarQrSearch()) {
                filterIcon.setVisibility(View.VISIBLE);
            }
        } else {
            searchView.setVisibility(View.GONE);
            filterIcon.setVisibility(View.GONE);
            // With bar/QR search on, both the search bar and the scan icon show even when few rows
            // are selected.
            if (widget.getBarQrSearch()) {
                searchView.setVisibility(View.VISIBLE);
                filterIcon.setVisibility(View.VISIBLE);
            }
        }

        filterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });

        // Runs last, after the adapter and empty view are in place, so the posted measurement sees
        // the new rows.
        adjustGridHeight();
    }

    private void setupGrid(ChoiceListWidget choiceListWidget) {
        final List<ColumnSelection> choiceList = getGridItems(choiceListWidget);
        // The adapter receives the row list, the widget, and the current validity.
        gridAdapter = new GridChoiceAdapter(choiceList, choiceListWidget, isValid());
        gridAdapter.setSelectionListener(this);
        // Passing gridSelectedItems makes the rows matched from the stored value start out
        // selected.
        gridAdapter.setSelectedItems(gridSelectedItems);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        gridList.setLayoutManager(layoutManager);
        gridList.setAdapter(gridAdapter);
        gridList.setupEmptyView(R.string.no_item_selected);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_grid_choice_list_with_search;
    }

    @Override
    protected void bindListeners() {
    }

    @Override
    protected void registerCallbacks() {
        searchView.setOnQueryTextListener(this);
    }

    @Override
    protected void bindViews() {
        final View rootView = getView();

        if (rootView == null)
            return;

        mainText = rootView.findViewById(R.id.tvMainTextWidgetChoiceListFrag);
        unitText = rootView.findViewById(R.id.tvUnit);
        choiceList = rootView.findViewById(R.id.choice_list);
        searchView = rootView.findViewById(R.id.action_search);
        filterIcon = rootView.findViewById(R.id.adapterWidgetIcon);
        closeIcon = searchView.findViewById(R.id.search_close_btn);
        gridList = rootView.findViewById(R.id.recycler_view_frag_grid_choice_list);
        searchSection = rootView.findViewById(R.id.relativeLayout_frag_grid_choice_search_choices_section);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        filterGrid(query);
        // Returning false leaves the SearchView's own submit handling in place; the filter has
        // already been applied.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        filterGrid(newText);

        return false;
    }

    /** Shows the grid rows with a column that contains the query, ignoring case; "" shows all. */
    private void filterGrid(String query) {
        List<ColumnSelection> rows = new ArrayList<>();
        for (ColumnSelection row : gridAllItems) {
            for (ColumnChoice column : row.getColumns()) {
                if (column.getName().toLowerCase().contains(query.toLowerCase())) {
                    rows.add(row);
                    break;
                }
            }
        }
        // The selection is taken from the old adapter before it is replaced, so picks made on rows
        // hidden by the filter survive it.
        List<ColumnSelection> selected = gridAdapter.getSelectedItems();
        gridAdapter = new GridChoiceAdapter(rows, widget, isValid());
        gridAdapter.setSelectionListener(this);
        gridAdapter.setSelectedItems(selected);
        gridList.setAdapter(gridAdapter);
    }

    private void startScan() {
        // Without permission, only the permission request is made; the user has to tap the icon
        // again to start scanning.
        if (!scanHelper.isGranted()) {
            scanHelper.requestPermission();
        } else {
            ScannerLauncher.startQrScannerFragment(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 111 is routed to the search-result handler; any other code shows the "no
        // scan data" toast.
        if (requestCode == 111) {
            handleQrSearchListResult(resultCode, data);
        } else {
            AppUtils.showToastIfAttached(context, "No scan data received!");
        }
    }

    private void handleQrSearchListResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            String result = data.getStringExtra("resultString");
            // Setting the query with submit true fires onQueryTextSubmit, so the scanned text
            // filters the grid.
            searchView.setQuery(result, true);
        } else {
            AppUtils.showToastIfAttached(context, "No scan data received!");
        }
    }

    public int getScreenHeight() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * With a screen height of 2000 px, single-select gets 600 px and multi-select gets 200 px. Any
     * flag other than "1" counts as single-select.
     */
    public int getGridMaxHeight() {
        if (isSingleSelect()) {
            return getScreenHeight() * 30 / 100;
        }

        return getScreenHeight() * 10 / 100;
    }

    /**
     * Sums the heights of the rows the list's layout manager currently holds; a list with no
     * laid-out rows measures 0.
     */
    private int measureListHeight(AxListWithEmptyView listView) {
        RecyclerView.LayoutManager layoutManager = listView.getRecyclerView().getLayoutManager();
        if (layoutManager == null) {
            return 0;
        }
        int totalHeight = 0;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View row = layoutManager.getChildAt(i);
            if (row != null) {
                totalHeight += row.getHeight();
            }
        }
        return totalHeight;
    }

    private boolean isSingleSelect() {
        return !widget.getMultiSelect().equals("1");
    }

    private void adjustGridHeight() {
        // Posted to the view's queue so the rows have been laid out and have heights when they are
        // summed.
        gridList.post(new Runnable() {
            @Override
            public void run() {
                int measuredHeight = measureListHeight(gridList);
                // For example, multi-select on a 2000 px screen with rows summing to 350 px gets a
                // fixed height of 200 px. An empty list, or rows within the cap, wrap their
                // content.
                if (gridList.getRecyclerView().getAdapter() != null &&
                        gridList.getRecyclerView().getAdapter().getItemCount() > 0 &&
                        measuredHeight > getGridMaxHeight()) {
                    ViewGroup.LayoutParams params = gridList.getLayoutParams();
                    params.height = getGridMaxHeight();
                    gridList.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = gridList.getLayoutParams();
                    params.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    gridList.setLayoutParams(params);
                }
            }
        });
    }

    @Override
    public void onSelectionChanged(int position) {
        // The changed position is ignored; the whole selection is re-read from the adapter.
        onValueChanged();
    }
}
