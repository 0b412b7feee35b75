/*
 * Shows a widget's choices, parsed from a JSON array, in a searchable checkable list, marks the
 * stored values as selected, and reports the user's selection back as a JSON array of strings.
 * refreshWidget installs a validator, runs the base refresh, then calls setUpViews, which loads
 * the choices through loadChoiceItems, builds the adapter and fills the summary line. A tap goes
 * through onItemClicked to onValueChanged, which turns the adapter's single or multiple selection
 * into JSON and passes it to valueListener with currentWidgetIndex. The multi-select flag is a
 * string on the widget, and setUpViews sets it to "0" when it is missing, before reading it.
 */
package app.widget;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalretix.custom.AxListWithEmptyView;
import com.zalretix.digitalclipboard.R;

import app.ui2.CheckableListAdapter;
import app.ui2.ImageChoiceViewHolder;
import app.model.ListItem;
import app.logging.Logger;
import app.util.AppUtils2;
import app.validation2.TextRequiredValidator;
import app.form.ChoiceListWidget;
import app.form.TextSizeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChoiceListFragment2 extends BaseWidgetFragment<ChoiceListWidget>
                implements ImageChoiceViewHolder.ImageChoiceListener, SearchView.OnQueryTextListener {

    private AxListWithEmptyView choiceList;
    private SearchView searchView;
    private CheckableListAdapter adapter;
    private TextView summaryText;

    /**
     * Parses widget.getChoices() twice: the first pass collects each object's "val" into
     * valueList, and the second builds one ListItem per choice. An item is selected when its "val"
     * equals any entry of loadValueArray. For example, with choices a and b and stored values
     * {"b"}, only b is selected. A parse failure in the first pass leaves valueList null, so the
     * second pass fails and is caught, giving an empty list.
     */
    private List<ListItem> loadChoiceItems() {
        List<ListItem> choiceItems = new ArrayList<>();
        String[] valueList = null;
        try {
            JSONArray valArray = new JSONArray(widget.getChoices());
            Logger.debug("len0000001", String.valueOf(valArray.length()));
            valueList = new String[valArray.length()];
            for (int i = 0; i < valArray.length(); i++) {
                valueList[i] = valArray.getJSONObject(i).getString("val");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String[] valuesArray = loadValueArray();
        boolean isSelected = false;

        try {
            JSONArray valArray = new JSONArray(widget.getChoices());
            Logger.debug("len0000002", String.valueOf(valArray.length()));

            for (int i = 0; i < valArray.length(); i++) {
                // a choice is selected when its value is among the stored values
                for (String vItem : valuesArray) {
                    if (valueList[i].equals(vItem)) {
                        isSelected = true;
                        break;
                    }
                    else {
                        isSelected = false;
                    }
                }

                JSONObject choice = valArray.optJSONObject(i);
                // optString returns "" for a missing key. "txt" becomes the title, "img" the
                // subtitle and "val" both the item value and the hint.
                ListItem item = new ListItem(choice.optString("val"), isSelected);
                item.setTitle(choice.optString("txt"));
                item.setSubtitle(choice.optString("img"));
                item.setHint(choice.optString("val"));
                choiceItems.add(item);
            }

            if (choiceItems.size() > 0) {
                adapter.setItems(choiceItems);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return choiceItems;
    }

    /**
     * Joins the elements with ", " and strips every double quote, so ["a","b"] becomes a, b.
     * Quotes inside a value are removed too. On a JSONException the result is "".
     */
    private String joinJsonValues(JSONArray jsonArray) {
        String joinedJson = "";
        try {
            joinedJson = jsonArray.join(", ").replace( "\"", "");
        }
        catch (JSONException ex) {
            ex.printStackTrace();
        }
        return joinedJson;
    }

    /**
     * Builds a comma-separated list of the localized labels of the adapter's current selection. A
     * null selection list gives "".
     */
    private String buildSelectedText() {
        List<ListItem> selItems = adapter.getSelectedItems();
        if (selItems != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < selItems.size(); i++) {
                ListItem rItem = selItems.get(i);
                if (i > 0) {
                    sb.append(", ");
                    sb.append(widget.localizeChoice(rItem.toString()));
                }
                else {
                    sb.append(widget.localizeChoice(rItem.toString()));
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * Does the same as buildSelectedText, but reads the stored widget value rather than the
     * adapter. A value that does not parse as a JSON array gives "".
     */
    private String buildSelectedTextFromJson() {
        JSONArray valList = null;
        try {
            valList = new JSONArray(widget.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (valList != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < valList.length(); i++) {

                if (i > 0) {
                    try {
                        sb.append(", ");
                        sb.append(widget.localizeChoice(valList.getString(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        sb.append(widget.localizeChoice(valList.getString(i)));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return sb.toString();
        }
        return "";
    }

    private List<ListItem> filterSelectedItems(List<ListItem> items) {
        List<ListItem> selectedItems = new ArrayList<>();

        for (ListItem item : items) {
            if (item.isSelected()) {
                selectedItems.add(item);
            }
        }
        return selectedItems;
    }

    /**
     * Unlike singleSelectedToJson and multiSelectedToJson, this puts each item's raw toString into
     * the array without localizeValue.
     */
    private JSONArray selectedItemsToJson(List<ListItem> items) {
        List<ListItem> selectedItems = filterSelectedItems(items);
        JSONArray jsonArray = new JSONArray();

        for (ListItem item : selectedItems) {
            jsonArray.put(item.toString());
        }
        return jsonArray;
    }

    /**
     * Returns an empty array when nothing is selected. onValueChanged then reports "".
     */
    private JSONArray singleSelectedToJson() {
        JSONArray jsonArray = new JSONArray();
        ListItem item = adapter.getSelectedItem();
        if (item != null) {
            jsonArray.put(widget.localizeValue(item.toString()));
        }
        return jsonArray;
    }

    private JSONArray multiSelectedToJson() {
        JSONArray jsonArray = new JSONArray();
        ListItem item;
        List<ListItem> selItems = adapter.getSelectedItems();
        for (int i = 0; i < selItems.size(); i++) {
            item = selItems.get(i);
            jsonArray.put(widget.localizeValue(item.toString()));
        }
        return jsonArray;
    }

    private void setUpViews() {
        TextSizeUtils.applyHintSize(summaryText, widget);
        AppUtils2.styleSearchText(searchView);
        // A missing or empty flag becomes "0". isMultiSelect calls equals on this string and so
        // treats the choice as single select.
        if (widget.getMultiSelect() == null || widget.getMultiSelect().equals("")) {
            widget.setMultiSelect("0");
        }

        List<ListItem> choiceItems = loadChoiceItems();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        choiceList.setLayoutManager(linearLayoutManager);
        adapter = new CheckableListAdapter(this, choiceItems, isMultiSelect(), isValid());
        choiceList.setAdapter(adapter);
        choiceList.showEmptyView(R.string.empty_screen_no_choice, R.drawable.form_empty_page);

        // A valid widget takes its summary from the adapter or the stored value. Otherwise the
        // summary comes from the selected flags that loadChoiceItems set. A single-select summary
        // adds a space and the unit, as in "5 kg".
        if (isValid()) {

            if (isMultiSelect()) {
                String selText = buildSelectedTextFromJson();
                summaryText.setText(selText);
            }
            else {
                if (adapter.getSelectedItem() != null) {
                    String selText = adapter.getSelectedItem().toString() + " " + widget.getUnit();
                    summaryText.setText(selText);
                }
                else {
                    summaryText.setText("");
                }

            }
        }
        else {
            if (isMultiSelect()) {
                String selText = joinJsonValues(selectedItemsToJson(choiceItems));
                summaryText.setText(selText);
            }
            else {
                if (filterSelectedItems(choiceItems).size() > 0) {
                    String selText = filterSelectedItems(choiceItems).get(0).toString() + " " + widget.getUnit();
                    summaryText.setText(selText);
                }
                else {
                    summaryText.setText("");
                }

            }
        }

        // The search box is hidden for ten or fewer choices, so 10 choices hide it and 11 show it.
        if (choiceItems.size() <= 10) {
            searchView.setVisibility(View.GONE);
        }
        else {
            searchView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Localizes each stored value so it can be compared with the choices. A parse failure returns
     * an empty array, and then no choice matches.
     */
    private String[] loadValueArray() {
        String[] valArray;
        try {
            JSONArray valList = new JSONArray(widget.getValue());
            valArray = new String[valList.length()];
            for (int i = 0; i < valList.length(); i++) {
                valArray[i] = widget.localizeChoice(valList.optString(i));
            }

            return valArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new String[0];
    }


    @Override
    protected int getLayoutId() {
        return R.layout.widget_frag_image_choice_list_with_search;
    }

    @Override
    protected void bindViews() {
        // If the fragment's view is not created yet, the view fields are left unset.
        final View v = getView();
        if(v == null) {
            return;
        }
        summaryText = v.findViewById(R.id.tvMainTextWidgetChoiceListFrag);
        choiceList = v.findViewById(R.id.choice_list);
        searchView = v.findViewById(R.id.action_search);
    }

    @Override
    protected void bindListeners() {
    }

    @Override
    protected void registerCallbacks() {
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Both the submit and change callbacks only filter the adapter. They return false, so
        // SearchView still runs its default handling.
        adapter.getFilter().filter(query);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        adapter.getFilter().filter(newText);
        return false;
    }

    @Override
    protected void refreshWidget() {
        // The validator is replaced before the base refresh runs. The list and summary are built
        // last, by setUpViews.
        stringFormatter = new TextRequiredValidator();
        super.refreshWidget();
        setUpViews();
    }

    @Override
    public void onItemClicked(ListItem item) {

        // Taps change nothing unless the action is "ACTION_MODIFY". Single select updates the
        // summary, reports the value and then applies inputValidator with navigationListener.
        // Multi select only updates the summary and reports the value.
        if(action.equals("ACTION_MODIFY")) {

            if (!isMultiSelect()) {
                summaryText.setText(adapter.getSelectedItem().toString() + " " + widget.getUnit());
                onValueChanged();
                inputValidator.apply(navigationListener);
            }
            else {
                summaryText.setText(buildSelectedText());
                onValueChanged();
            }
        }
    }

    /**
     * Sends the selection as a JSON array string, for example ["b"], or sends "" when nothing is
     * selected. It then forces validation.
     */
    @Override
    public void onValueChanged() {
	    super.onValueChanged();

        String nvalue = "";
        JSONArray json0b = new JSONArray();

        // select multiple items
        if (isMultiSelect()) {
            json0b = multiSelectedToJson();
        }
        //select single item
        else {
            json0b = singleSelectedToJson();
        }

        if (json0b.length() > 0) {
            nvalue = json0b.toString();
            valueListener.onValueChanged(nvalue, currentWidgetIndex);
        }
        else {
            valueListener.onValueChanged("", currentWidgetIndex);
        }

        forceValidation();
    }

    /**
     * Only the exact string "1" means multi select. Any other value means single select.
     */
    private boolean isMultiSelect() {
        return widget.getMultiSelect().equals("1");
    }


}
