/*
 * Shows a list of choices taken from the widget's newline-separated choices string, pre-checks
 * those found in the widget's stored JSON-array value, and mirrors every checked item in a second
 * list and a summary text field. refreshWidget creates the scan prompt and validator, runs the
 * base refresh, then refreshUi builds the choice items, the shared selectedItems list and both
 * adapters. When an item is checked in modify mode, onItemChecked updates the text and the
 * selected list, then onValueChanged writes the checked items back as a JSON array string. Search
 * text filters the choice adapter, and a scan result is fed in as a search query.
 */
package app.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.ui2.CheckableTextViewHolder;
import app.ui2.ConfigurableChoiceAdapter;
import app.ui2.MultiChoiceSelectedAdapter;
import app.model.ToggleItem;
import app.permission2.ScannerPrompt;
import app.scanner.ScannerLauncher;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.validation2.TextRequiredValidator;
import app.form.ChoiceListWidget;
import app.form.TextSizeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives item checks from the choice rows and query text from the SearchView, so both adapters
 * and the search box report back to this one fragment.
 */
public class ChoiceListFragment extends BaseWidgetFragment<ChoiceListWidget> implements CheckableTextViewHolder.CheckableItemListener, SearchView.OnQueryTextListener {
    private EditText mainText;
    private TextView unitText;
    private AxListWithEmptyView choiceList;
    private AxListWithEmptyView selectedList;
    private SearchView searchView;
    private ImageView scanButton;
    private ImageView closeButton;
    /**
     * Shared by buildChoices (which fills it), the selected-items adapter (which displays it) and
     * onItemChecked (which edits it in place), so it must be the same instance in all three.
     */
    private List<ToggleItem> selectedItems;
    private ConfigurableChoiceAdapter choiceAdapter;
    /**
     * Suffix such as " (in kg)" appended to multi-select text; it stays empty when the widget has
     * no unit.
     */
    private String unitString = "";
    private ScannerPrompt qrScanPermissionChecker;
    private MultiChoiceSelectedAdapter selectedAdapter;
    /**
     * Null until showProgress first runs, which is why dismissProgress checks for null.
     */
    ProgressDialog pd;

    /**
     * Adds up the heights of the rows the layout manager currently has attached, not every adapter
     * item, so it returns 0 before layout. Three laid-out rows of 48px give 144.
     */
    private int totalListHeight(AxListWithEmptyView listView) {
        int totalHeight = 0;
        int size = listView.getRecyclerView().getLayoutManager().getChildCount();
        for (int i = 0; i < size; i++) {
            View view = listView.getRecyclerView().getLayoutManager().getChildAt(i);
            totalHeight += view.getHeight();
        }
        return totalHeight;
    }

    /**
     * Any exception from dismissing is printed and swallowed, so a dialog that is already gone
     * does not crash the delayed callback.
     */
    private void dismissProgress() {
        try {
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A choice is checked when it equals any localized stored value. For example, choices
     * "A\nB\nC" with a stored value of ["B"] give A off, B on, C off. Checked items are also
     * appended to selectedItems, so that list must exist before this runs. Duplicate choice lines
     * become separate items.
     */
    private List<ToggleItem> buildChoices() {
        String[] choices = this.widget.getChoices().split("\n");
        List<ToggleItem> choiceItems = new ArrayList<>();
        String[] options = loadOptions();
        for (String choice : choices) {
            boolean checked = false;
            for (String option : options) {
                if (choice.equals(option)) {
                    checked = true;
                    break;
                }
            }

            ToggleItem tempToggle = new ToggleItem(choice, checked);
            choiceItems.add(tempToggle);

            if (checked) {
                selectedItems.add(tempToggle);
            }

        }
        return choiceItems;
    }

    /**
     * Puts ",\n" between entries and none before the first, so checked A and B become "A,\nB". It
     * returns "" when the adapter reports a null list.
     */
    private String buildSelectedText() {
        List<ToggleItem> checkedItems = choiceAdapter.getCheckedItems();
        if (checkedItems != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < checkedItems.size(); i++) {
                ToggleItem item = checkedItems.get(i);
                if (i > 0) {
                    sb.append(",\n");
                    sb.append(this.widget.localizeChoice(item.toString()));
                } else {
                    sb.append(this.widget.localizeChoice(item.toString()));
                }
            }
            return sb.toString();
        }
        return "";
    }


    /**
     * An unparsable stored value leaves options null and gives "". Entries are joined with "\n".
     * If getString fails on a later entry, the newline before it has already been appended.
     */
    private String buildOptionsText() {
        JSONArray options = null;
        try {
            options = new JSONArray(this.widget.getValue());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (options != null) {
            StringBuilder labels = new StringBuilder();
            for (int i = 0; i < options.length(); i++) {
                if (i > 0) {
                    try {
                        labels.append("\n");
                        labels.append(this.widget.localizeChoice(options.getString(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        labels.append(this.widget.localizeChoice(options.getString(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return labels.toString();
        }
        return "";
    }


    /**
     * Each element is converted to text by optString and placed on its own line, with no trailing
     * newline.
     */
    private String joinJsonText(JSONArray array) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append("\n");
            }
            sb.append(array.optString(i));
        }
        return sb.toString();
    }


    /**
     * Builds a new list and leaves the input list unchanged.
     */
    private List<ToggleItem> filterSelected(List<ToggleItem> items) {
        List<ToggleItem> selected = new ArrayList<>();
        for (ToggleItem item : items) {
            if (item.isChecked()) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Stores the raw item text without localizeValue, unlike the two JSON builders below.
     */
    private JSONArray selectedJsonArray(List<ToggleItem> items) {
        List<ToggleItem> selected = filterSelected(items);
        JSONArray json = new JSONArray();
        for (ToggleItem item : selected) {
            json.put(item.toString());
        }
        return json;
    }

    /**
     * Holds at most one element, the localized value of the adapter's single checked item.
     */
    private JSONArray singleSelectedJson() {
        JSONArray json = new JSONArray();
        ToggleItem selected = choiceAdapter.getCheckedItem();
        if (selected != null) {
            json.put(widget.localizeValue(selected.toString()));
        }
        return json;
    }

    /**
     * Iterates getCheckedItems directly, so it relies on the adapter returning a non-null list.
     */
    private JSONArray allSelectedJson() {
        JSONArray json = new JSONArray();
        List<ToggleItem> selected = choiceAdapter.getCheckedItems();
        for (ToggleItem item : selected) {
            json.put(widget.localizeValue(item.toString()));
        }
        return json;
    }

    private void refreshUi() {
        TextSizeUtils.applyHintSize(mainText, this.widget);
        TextSizeUtils.applyPrimarySize(this.widget, unitText);

        // This must run before any isMultiSelect call, because that method compares
        // getMultiSelect() with "1" directly.
        if (widget.getMultiSelect() == null || widget.getMultiSelect().equals("")) {
            widget.setMultiSelect("0");
        }


        // A fresh list is created here, before buildChoices fills it and before the selected
        // adapter is given this same instance.
        this.selectedItems = new ArrayList<>();
        List<ToggleItem> choices = buildChoices();
        LinearLayoutManager basicLayoutManager = new LinearLayoutManager(this.getContext());

        LinearLayoutManager basicLayoutManager2 = new LinearLayoutManager(this.getContext());
        choiceList.setLayoutManager(basicLayoutManager);
        selectedList.setLayoutManager(basicLayoutManager2);

        AppUtils2.styleSearchText(searchView);
        selectedAdapter = new MultiChoiceSelectedAdapter(this.selectedItems, this.widget);
        selectedList.setAdapter(selectedAdapter);
        selectedList.setupEmptyView(R.string.no_item_selected);

        // Passes this fragment as the check listener, so row toggles reach onItemChecked.
        choiceAdapter = new ConfigurableChoiceAdapter(this, choices, this.isMultiSelect(), this.isValid());

        choiceList.setAdapter(choiceAdapter);
        choiceList.showEmptyView(R.string.empty_screen_no_choice, R.drawable.form_empty_page);

        // A unit of "kg" gives " (in kg)"; an empty unit gives "", which keeps unitText hidden.
        unitString = this.widget.getUnit().isEmpty() ? "" : " (" + "in " + this.widget.getUnit() + ")";

        if (!AppUtils2.isBlank(unitString)) {
            unitText.setVisibility(View.VISIBLE);
            unitText.setText(unitString);
        }

        // When isValid() is true, the text comes from the stored JSON value. Otherwise it comes from
        // the checked entries of the freshly built choices.
        if (this.isValid()) {
            if (this.isMultiSelect()) {
                String labels = buildOptionsText();
                if (!AppUtils2.isBlank(labels)) {
                    mainText.setText(labels + unitString);
                } else {
                    mainText.setText("");
                }
            } else {
                if (choiceAdapter.getCheckedItem() != null) {
                    // Single-select appends a space and the bare unit rather than unitString, so
                    // "Red" with unit "kg" shows "Red kg", and with no unit it shows "Red " with a
                    // trailing space.
                    String choice = choiceAdapter.getCheckedItem().toString() + " " + widget.getUnit();
                    mainText.setText(choice);
                } else {
                    mainText.setText("");
                }
            }
        } else {
            // This branch reads the checked state of the just-built items instead of the stored
            // JSON text.
            if (this.isMultiSelect()) {
                // Joins the checked choice names with newline separators.
                String text = joinJsonText(selectedJsonArray(choices));
                if (!AppUtils2.isBlank(text)) {
                    mainText.setText(text + unitString);
                } else {
                    mainText.setText("");
                }
            } else {
                if (!filterSelected(choices).isEmpty()) {
                    String choice = filterSelected(choices).get(0).toString() + " " + widget.getUnit();
                    mainText.setText(choice);
                } else {
                    mainText.setText("");
                }
            }
        }

        if (this.isMultiSelect()) {
            selectedList.setVisibility(View.VISIBLE);
        } else {
            selectedList.setVisibility(View.VISIBLE);
        }

        // With ten or fewer choices, search and scan show only when the widget enables bar/QR
        // search. With more than ten, search always shows and the scan button follows the same
        // flag.
        if (choices.size() <= 10) {
            searchView.setVisibility(View.GONE);
            scanButton.setVisibility(View.GONE);
            if (this.widget.getBarQrSearch()) {
                searchView.setVisibility(View.VISIBLE);
                scanButton.setVisibility(View.VISIBLE);
            }
        } else {
            searchView.setVisibility(View.VISIBLE);
            choiceList.getLayoutParams().height = 0;
            if (this.widget.getBarQrSearch()) {
                scanButton.setVisibility(View.VISIBLE);
            }
        }

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        // This runs last, after the selected adapter has been set, because the height check reads
        // that adapter's item count.
        adjustSelectedListHeight();
    }

    /**
     * The value is published first so validation sees the new selection, then the dialog is
     * closed, then the validator runs against the navigation listener.
     */
    private void onProcessingDone() {
        onValueChanged();
        dismissProgress();
        inputValidator.apply(navigationListener);

    }

    /**
     * Returns localized stored values. A parse error yields an empty array, so no choice starts
     * checked.
     */
    private String[] loadOptions() {
        try {
            JSONArray optionsArray = new JSONArray(this.widget.getValue());
            String[] options = new String[optionsArray.length()];
            for (int i = 0; i < optionsArray.length(); i++) {
                options[i] = this.widget.localizeChoice(optionsArray.optString(i));
            }
            return options;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new String[0];
    }

    @Override
    public void onItemChecked(ToggleItem item) {
        // Checks are ignored unless the action is ACTION_MODIFY.
        if (this.action.equals("ACTION_MODIFY")) {
            if (!isMultiSelect()) {
                mainText.setText(choiceAdapter.getCheckedItem().toString() + " " + widget.getUnit());
                // Single-select replaces the whole selected list with the new item, then waits
                // 200ms, posted on selectedList, behind a non-cancelable dialog before publishing
                // the value.
                selectedItems.clear();
                selectedItems.add(item);
                selectedAdapter.notifyDataSetChanged();
                showProgress("Please wait, Processing...");
                selectedList.postDelayed(() -> onProcessingDone(), 200);
            } else {
                String selectedText = buildSelectedText();
                if (!AppUtils2.isBlank(selectedText)) {
                    mainText.setText(selectedText + unitString);
                } else {
                    mainText.setText("");
                }

                // Adds the item when it is newly checked and not yet listed. Otherwise it removes
                // it, which covers unchecking and does nothing when the item is absent.
                if (!selectedItems.contains(item) && item.isChecked()) {
                    selectedItems.add(item);
                } else {
                    selectedItems.remove(item);
                }

                selectedAdapter.notifyDataSetChanged();
                adjustSelectedListHeight();
                this.onValueChanged();
            }

        }
    }

    @Override
    protected void refreshWidget() {
        // Created before refreshUi so the scan button's click handler has a prompt to consult.
        qrScanPermissionChecker = new ScannerPrompt(this.getActivity(), promptMessage, 119);
        this.stringFormatter = new TextRequiredValidator();
        super.refreshWidget();
        refreshUi();
    }

    /**
     * Multi-select publishes all checked items and single-select publishes one. An empty array is
     * sent as "" rather than "[]", and validation is forced after each change.
     */
    @Override
    public void onValueChanged() {
        super.onValueChanged();
        JSONArray json = new JSONArray();
        if (isMultiSelect()) {
            json = allSelectedJson();
        } else {
            json = singleSelectedJson();
        }
        if (json.length() > 0) {
            valueListener.onValueChanged(json.toString(), currentWidgetIndex);
        } else {
            valueListener.onValueChanged("", currentWidgetIndex);
        }
        this.forceValidation();
    }


    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_choice_list_with_search;
    }

    /**
     * Returns early when the view is not yet created. closeButton is looked up inside the
     * SearchView's own layout.
     */
    @Override
    protected void bindViews() {
        View view = this.getView();
        if (view == null) {
            return;
        }
        mainText = view.findViewById(R.id.tvMainTextWidgetChoiceListFrag);
        unitText = view.findViewById(R.id.tvUnit);
        choiceList = view.findViewById(R.id.choice_list);
        searchView = view.findViewById(R.id.action_search);
        scanButton = view.findViewById(R.id.adapterWidgetIcon);
        closeButton = searchView.findViewById(R.id.search_close_btn);
        selectedList = view.findViewById(R.id.recycler_view_selected_choices);


    }

    @Override
    protected void bindListeners() {

    }


    /**
     * Reads the default display's height in pixels through the activity, so the fragment must be
     * attached.
     */
    public int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * A successful scan sets its result string as the search query with submit set, which filters
     * the choice list through onQueryTextSubmit. Any other request code or result shows a toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 111) {
            if (resultCode == Activity.RESULT_OK) {
                String qrCode = intent.getStringExtra("resultString");
                searchView.setQuery(qrCode, true);
            } else {
                AppUtils.showToastIfAttached(this.context, "No scan data received!");
            }
        } else {
            AppUtils.showToastIfAttached(this.context, "No scan data received!");
        }
    }

    /**
     * On a 2000px-tall screen this gives 600px for multi-select and 200px for single-select.
     */
    public int getMaxListHeight() {
        if (isMultiSelect()) {
            return (getScreenHeight() * 30) / 100;
        } else {
            return (getScreenHeight() * 10) / 100;
        }
    }

    /**
     * The dialog cannot be cancelled, so it stays until dismissProgress runs. Creation errors are
     * printed and ignored.
     */
    private void showProgress(String msg) {
        try {
            pd = new ProgressDialog(this.getActivity());
            pd.setMessage(msg);
            pd.setCancelable(false);
            pd.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the exact string "1" means multi-select; "0", the default set in refreshUi, and any
     * other text mean single-select.
     */
    private boolean isMultiSelect() {
        return this.widget.getMultiSelect().equals("1");
    }

    private void startScan() {
        // Without permission this requests it and does not open the scanner on that tap.
        if (!qrScanPermissionChecker.isGranted()) {
            qrScanPermissionChecker.requestPermission();
        } else {
            ScannerLauncher.startQrScannerFragment(ChoiceListFragment.this);
        }
    }

    // Caps the selected-choices list at a share of the screen height once its items outgrow it.
    private void adjustSelectedListHeight() {
        selectedList.post(new Runnable() {
            @Override
            public void run() {
                // This runs in a posted runnable so the rows have been laid out and measured. An
                // empty list, or one that fits, falls back to WRAP_CONTENT.
                int totalHeight = totalListHeight(selectedList);
                if (selectedList.getRecyclerView().getAdapter() != null && selectedList.getRecyclerView().getAdapter().getItemCount() > 0 && totalHeight > getMaxListHeight()) {
                    ViewGroup.LayoutParams params = selectedList.getLayoutParams();
                    params.height = getMaxListHeight();
                    selectedList.setLayoutParams(params);
                } else {
                    ViewGroup.LayoutParams params = selectedList.getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    selectedList.setLayoutParams(params);
                }
            }
        });
    }


    @Override
    protected void registerCallbacks() {
        // Routes both typing and submit from the search box to the choice adapter's filter.
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The filter runs on every keystroke. Returning false leaves the SearchView's default
        // handling in place.
        choiceAdapter.getFilter().filter(newText);
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String newText) {
        // A submit, including one from a scan result, applies the same filter as typing.
        choiceAdapter.getFilter().filter(newText);
        return false;
    }
}
