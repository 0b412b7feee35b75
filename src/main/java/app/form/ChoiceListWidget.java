/*
 * Holds the settings of a choice-list form widget read from its JSON definition and turns its
 * stored answer, a JSON array, into display text. The subtype string picks the behaviour.
 * fixed_list splits its newline-separated choices into lines and, after initPromptText, keeps them
 * in a LocalizedList that later calls cast to. reference_list and api_list store arrays of objects
 * whose "fot" text is shown, and grid_list answers are matched row by row against the grid.
 * setValue turns a blank answer into "[]", which isValueEmpty and the display methods depend on,
 * and buildAnswerJson gathers the values of other form properties named in the parameters setting.
 */
package app.form;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.forms.CacheProvider;
import app.jobs.ElementState;
import app.jobs.PropertyCache;
import app.locale.LocalizedList;
import app.locale.LocalizedSetting;
import app.model.ColumnChoice;
import app.model.ColumnSelection;
import app.util.AppUtils2;
import app.validation2.DraftReferenceValidator;
import app.validation2.TextRequiredValidator;

public class ChoiceListWidget extends Widget implements LocalizedSetting.ListLocaleView {

    private String choicesConstants;
    private String choicesGrid;
    private String choices;
    private String choiceTexts;
    private String choicesSource;
    private String referenceActions;
    private String multiSelect;
    private int referenceForm;
    private boolean addReference;
    private String parameters;
    private boolean applyGeofence;
    private String sourceType;
    private boolean dws;
    private String widgetLayout;
    private boolean barQrSearch;
    private String displayValue;
    private String columnLayout;
    private String noSpace;

    /**
     * Both line lists are filled only for fixed_list; setChoices and setChoiceTexts clear and
     * rebuild them from the newline-split text, so each entry is one choice.
     */
    List<String> choiceLines = new ArrayList<>();
    List<String> choiceTextLines = new ArrayList<>();

    private String unit;
    private boolean paginationSupport;
    private boolean searchSupport;

    public ChoiceListWidget(JSONObject widget) {
        super(widget);
        // The converter is chosen before the try block, so it is in place even if a JSONException
        // stops the reads below; such an exception skips every later key and leaves those fields
        // at their defaults.
        if ("reference_list".equals(getSubType())) {
            converter = new DraftReferenceValidator();
        } else {
            converter = new TextRequiredValidator();
        }
        try {
            if (widget.has("choices_constants")) {
                setChoicesConstants(widget.getString("choices_constants"));
            }

            if (widget.has("choices_grid")) {
                setChoicesGrid(widget.getString("choices_grid"));
            }

            // A missing "choices" key gives an empty string, so the settings below are still read.
            setChoices(widget.optString("choices"));
            // choiceTexts is taken from the same "choices" key, so both texts start equal and for
            // fixed_list both line lists hold the same entries.
            setChoiceTexts(widget.optString("choices"));

            if (widget.has("choices_source")) {
                setChoicesSource(widget.getString("choices_source"));
            }
            if (widget.has("reference_actions")) {
                setReferenceActions(widget.getString("reference_actions"));
            }
            if (widget.has("multi_select")) {
                setMultiSelect(widget.getString("multi_select"));
            }
            // Flags arrive as strings: only "1" gives true, and a missing key falls back to "2",
            // which gives false.
            setBarQrSearch(widget.optString("bar_qr_search", "2").equals("1"));
            unit = widget.optString("unit", "");
            setAddReference(widget.optString("add_reference"));

            paginationSupport = widget.optBoolean("is_pagination_support");
            searchSupport = widget.optBoolean("is_search_support");

            // Falls back to -1 when the key is missing or its value is not a number.
            int referenceForm = widget.optInt("reference_form", -1);

            setReferenceForm(referenceForm);
            setChoices(widget.optString("choices"));
            setChoiceTexts(widget.optString("choices"));
            setSourceType(widget.optString("source_type", ""));
            setApplyGeofence(widget.optString("apply_geofence", "2").equals("1"));
            // Parameters are kept only for the api_list and reference_list subtypes;
            // buildAnswerJson reads them.
            if (("api_list".equals(getSubType()) || "reference_list".equals(getSubType())) && widget.has("parameters")) {
                setParameters(widget.getString("parameters"));
            }
            setDws(widget.optString("dws", "2").equals("1"));
            setWidgetLayout(widget.optString("widget_layout", ""));
            setDisplayValue(widget.optString("display_value", ""));
            if (widget.has("column_layout")) {
                setColumnLayout(widget.getString("column_layout"));
            }
            if (widget.has("no_space")) {
                setNoSpace(widget.getString("no_space"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored value as an array of rows, each an array of column strings; for example
     * [["Leak","Yes"]] gives one row of two ColumnChoice entries. The JSONArray is built before
     * the blank and array checks, so text that is not a JSON array ends in the caught
     * JSONException and an empty list. A row that is not itself an array also stops parsing, but
     * rows read before it are kept.
     */
    private List<List<ColumnChoice>> parseChoiceRows(ChoiceListWidget choiceListWidget) {
        List<List<ColumnChoice>> listChoices = new ArrayList<>();

        try {
            JSONArray jsonArray = new JSONArray(choiceListWidget.getValue());
            if (!AppUtils2.isBlank(choiceListWidget.getValue()) && AppUtils2.isJsonArray(choiceListWidget.getValue())) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    listChoices.add(parseChoiceRow(jsonArray.getJSONArray(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listChoices;
    }

    /**
     * optString turns each element into text, so a number becomes its digits.
     */
    private List<ColumnChoice> parseChoiceRow(JSONArray jsonArray) {
        List<ColumnChoice> choices = new ArrayList<>();

        if (AppUtils2.isJsonArray(jsonArray.toString())) {
            for (int j = 0; j < jsonArray.length(); j++) {
                choices.add(new ColumnChoice(jsonArray.optString(j)));
            }
        }

        return choices;
    }

    public boolean isAddReference() {
        return addReference;
    }

    public void setApplyGeofence(boolean applyGeofence) {
        this.applyGeofence = applyGeofence;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isDws() {
        return dws;
    }

    public String getWidgetLayout() {
        return widgetLayout;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public void setDws(boolean dws) {
        this.dws = dws;
    }

    public void setWidgetLayout(String widgetLayout) {
        this.widgetLayout = widgetLayout;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public String getParameters() {
        return parameters;
    }

    /**
     * For fixed_list the text goes to the LocalizedList, which needs initPromptText to have
     * installed one first; other subtypes store it directly through setChoices.
     */
    public void setChoicesValue(String choices) {
        if ("fixed_list".equals(getSubType())) {
            ((LocalizedList) localizedSetting).setItemsFromText(choices);

        } else {
            setChoices(choices);
        }
    }

    public void setChoicesSource(String choicesSource) {
        this.choicesSource = choicesSource;
    }

    @Override
    public int getTypeNameResourceId(boolean asInput) {
        // Only an editable widget shown as input gets the layout chosen by subtype; every other
        // case uses the read-only mapping in the final else branch.
        if (asInput && getConditions().equals("editable")) {
            if ("fixed_list".equals(getSubType())) {

                // The fixed_list width estimate uses the pixel width and density of the default
                // display, obtained through the application context.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) Axonator.getContext().getSystemService(Context.WINDOW_SERVICE);

                Display d = wm.getDefaultDisplay();

                d.getMetrics(displaymetrics);

                int screenwidth = displaymetrics.widthPixels;

                Paint p = new Paint();
                float margins = 60.0f;
                int coll = 30;
                float density = displaymetrics.density;
                p.setTextSize(15.0f * density);
                // Counts the newline-separated choices; each one adds 30 px of spacing on top of
                // the 60 px margins and the measured width of the whole choices text at 15 times
                // the density.
                int numberofcharacter = getChoices().split("\n").length;

                float answerwidth = p.measureText(getChoices());
                // Example: a 1080 px screen, 600 px of measured text and 4 choices give 60 + 600 +
                // 120 = 780, leaving 300 px. That is not below 100, so the code takes the wide
                // branch and returns 34 for one_line or 105 otherwise.
                float optionswidth = margins + answerwidth + coll * numberofcharacter;

                // the options do not fit side by side on the screen
                if ((screenwidth - optionswidth) < 100) {

                    // getWidgetLayout() is non-null here because the constructor defaults
                    // widget_layout to "".
                    if (getWidgetLayout().equals("one_line")) {
                        return 35;
                    } else {
                        return 5;
                    }

                } else {

                    if (getWidgetLayout().equals("one_line")) {
                        return 34;
                    } else {
                        return 105;
                    }
                }
            } else if ("grid_list".equals(getSubType())) {
                if (getWidgetLayout().equals("one_line") && getDisplayValue().equals("first_column")) {
                    return 45;
                } else {
                    return 43;
                }
            } else if ("img_fixed_list".equals(getSubType())) {
                return 27;
            } else {
                return 5;
            }
        } else {
            // In read-only mode the image and grid subtypes keep fixed codes, and every other
            // subtype depends only on the layout.
            if ("img_fixed_list".equals(getSubType())) {
                return 27;
            } else if ("grid_list".equals(getSubType())) {
                return 43;
            } else {
                if (getWidgetLayout().equals("one_line")) {
                    return 35;
                } else {
                    return 5;
                }
            }
        }
    }

    public void setChoicesConstants(String choicesConstants) {
        this.choicesConstants = choicesConstants;
    }

    public void setChoicesGrid(String choicesGrid) {
        this.choicesGrid = choicesGrid;
    }

    /**
     * The line list is rebuilt only for fixed_list; other subtypes keep only the raw text. Blank
     * input leaves the list empty instead of holding one empty entry.
     */
    public void setChoices(String choices) {
        if ("fixed_list".equals(getSubType())) {
            choiceLines.clear();
            if (!AppUtils2.isBlank(choices)) {
                // "Red\nGreen\nBlue" gives three lines; String.split drops trailing empty strings,
                // so a final newline adds no entry.
                String[] tokens = choices.split("\n");
                choiceLines.addAll(Arrays.asList(tokens));
            }
        }
        this.choices = choices;
    }

    public void setChoiceTexts(String choices) {
        if ("fixed_list".equals(getSubType())) {
            choiceTextLines.clear();
            if (!AppUtils2.isBlank(choices)) {
                String[] tokens = choices.split("\n");
                choiceTextLines.addAll(Arrays.asList(tokens));
            }
        }
        this.choiceTexts = choices;
    }

    /**
     * fixed_list choices are reset inside the LocalizedList, img_fixed_list clears the raw text,
     * and other subtypes are left unchanged.
     */
    public void clearChoices() {
        if ("fixed_list".equals(getSubType())) {
            ((LocalizedList) localizedSetting).reset();
        } else if ("img_fixed_list".equals(getSubType())) {
            setChoices("");
        }
    }

    public void setReferenceActions(String referenceActions) {
        this.referenceActions = referenceActions;
    }

    public void setMultiSelect(String multiSelect) {
        this.multiSelect = multiSelect;
    }

    public String getColumnLayout() {
        return columnLayout;
    }

    public void setColumnLayout(String columnLayout) {
        this.columnLayout = columnLayout;
    }

    public String getNoSpace() {
        return noSpace;
    }

    public void setNoSpace(String noSpace) {
        this.noSpace = noSpace;
    }

    public String getChoicesGrid() {
        return choicesGrid;
    }

    public String getChoices() {
        return choices;
    }

    public String getChoiceTexts() {
        return choiceTexts;
    }

    public String getMultiSelect() {
        return multiSelect;
    }

    public Boolean getBarQrSearch() {
        return barQrSearch;
    }

    public void setBarQrSearch(Boolean barQrSearch) {
        this.barQrSearch = barQrSearch;
    }

    public void setReferenceForm(int referenceForm) {
        this.referenceForm = referenceForm;
    }

    public int getReferenceForm() {
        return referenceForm;
    }

    @Override
    public void setValue(String value) {
        // Stores the value first, then overwrites a blank one with "[]", so the stored answer is
        // either JSON array text or the non-blank input.
        super.setValue(value);
        if (AppUtils2.isBlank(value)) {
            super.setValue("[]");
        }
    }

    /**
     * Only a LocalizedList, which initPromptText installs for fixed_list, translates the choice;
     * with any other setting the text comes back unchanged. localizeValue below follows the same
     * rule, using reverseTranslate.
     */
    public String localizeChoice(String choice) {
        if (localizedSetting instanceof LocalizedList) {
            return ((LocalizedList) localizedSetting).translate(choice);
        } else {
            return choice;
        }
    }

    public String localizeValue(String value) {
        if (localizedSetting instanceof LocalizedList) {
            return ((LocalizedList) localizedSetting).reverseTranslate(value);
        } else {
            return value;
        }
    }

    /**
     * In the parameters JSON, each key names a field of the answer and its value names a job
     * property; the property's current value on this widget's form comes from the form object
     * cache. A parameters string that cannot be parsed leaves an empty object, so the result is
     * "{}".
     */
    public String buildAnswerJson() {
        PropertyCache formCache = CacheProvider.getFormCache();
        ElementState formObjectCache = CacheProvider.getFormObjectCache();
        String value = "";
        JSONObject answer = new JSONObject();

        if (getParameters() != null && !"".equals(getParameters())) {

            JSONObject parameters = new JSONObject();
            try {
                parameters = new JSONObject(getParameters());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Iterator<String> keys = parameters.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                String jobProperty = null;
                try {
                    jobProperty = parameters.getString(key);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // value is overwritten on each pass, so it always belongs to the current key.
                value = formObjectCache.getValue(getForm(), jobProperty);

                String type = formCache.getType(getWidgetId(), jobProperty);
                String subtype = formCache.getSubtype(getWidgetId(), jobProperty);
                // When the referenced property is itself a reference or API choice list, its
                // stored array of objects becomes an array of their "foid" strings; for example
                // [{"foid":"12","fot":"North"}] gives ["12"]. An empty value is put as "".
                if (type.equals("choicelist-widget") && (subtype.equals("api_list") || subtype.equals("reference_list"))) {
                    try {
                        if (value.isEmpty()) {
                            answer.put(key, value);
                        } else {
                            JSONArray values = new JSONArray(value);
                            JSONArray returnValue = new JSONArray();
                            for (int i = 0; i < values.length(); i++) {
                                JSONObject object = values.getJSONObject(i);
                                // getString throws for an object without "foid"; the catch then
                                // skips this key, because put only runs after the loop.
                                returnValue.put(object.getString("foid"));
                            }
                            answer.put(key, returnValue);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {

                    try {

                        // Any other property's value is put as plain text.
                        answer.put(key, value);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return answer.toString();
    }

    /**
     * Returns true when the grid row matching the stored answer has at least two columns and the
     * name of the second is "yes" in any case. Each row of choicesGrid is compared as a whole with
     * every answered row through sameChoiceRow. For example, grid [["Pump","Yes"],["Valve","No"]]
     * with answer [["Pump","Yes"]] matches the first row and gives true.
     */
    public boolean hasYesSecondChoice() {
        boolean result = false;

        final List<ColumnChoice> choicesChecked = new ArrayList<>();
        List<List<ColumnChoice>> choicesCheckedRows = parseChoiceRows(this);

        // If choicesGrid is not JSON array text, the check is skipped and the result stays false.
        if (AppUtils2.isJsonArray(getChoicesGrid())) {
            try {
                JSONArray jsonArray = new JSONArray(getChoicesGrid());
                for (int i = 0; i < jsonArray.length(); i++) {
                    List<ColumnChoice> choices1 = parseChoiceRow(jsonArray.getJSONArray(i));
                    ColumnSelection columnSelection = new ColumnSelection(choices1, false);
                    for (int k = 0; k < choicesCheckedRows.size(); k++) {
                        if (sameChoiceRow(choices1, choicesCheckedRows.get(k))) {
                            columnSelection.setAllSelected(true);
                            choicesChecked.addAll(choices1);
                            break;
                        } else {
                            continue;
                        }
                    }

                    // Stops at the first grid row that matched, so later rows never count.
                    if (!choicesChecked.isEmpty()) {
                        break;
                    }
                }

                result = !choicesChecked.isEmpty()
                        && choicesChecked.size() > 1
                        && choicesChecked.get(1).getName().equalsIgnoreCase("yes");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        return result;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isPaginationSupport() {
        return paginationSupport;
    }

    public boolean isSearchSupport() {
        return searchSupport;
    }

    /**
     * Rows match only when their ColumnChoice JSON strings are equal, so the columns must agree in
     * order and content.
     */
    private boolean sameChoiceRow(List<ColumnChoice> row1, List<ColumnChoice> row2) {
        return ColumnChoice.toJsonString(row1).equals(ColumnChoice.toJsonString(row2));
    }

    /**
     * Reference and API lists show "N Selected" for multi-select, such as "3 Selected", or the
     * "fot" text of the only object for single-select; a single-select array with more than one
     * entry shows "". Other subtypes join the plain strings with ", ".
     */
    public String getDisplayText(boolean withUnit) {
        String formattedStr = "";
        try {
            if (getValue() != null) {
                if ("reference_list".equals(getSubType()) || "api_list".equals(getSubType())) {
                    JSONArray values = new JSONArray(getValue());
                    if (values.length() > 0) {
                        if ("1".equals(getMultiSelect())) {
                            formattedStr = (values.length() + " Selected");
                        } else if (values.length() == 1) {
                            JSONObject jObj = values.optJSONObject(0);
                            if (jObj != null) {
                                formattedStr = (jObj.optString("fot"));
                            }
                        }
                    }
                } else {
                    JSONArray values = new JSONArray(getValue());
                    if (values.length() > 0) {
                        StringBuilder builder = new StringBuilder();

                        for (int i = 0; i < values.length(); i++) {
                            if( i > 0){
                                builder.append(", ");
                                builder.append(values.getString(i));
                            }else{
                                builder.append(values.getString(i));
                            }
                        }
                        String value = builder.toString();
                        // Multi-select adds the unit as " (in kg)" only when a unit is set, while
                        // single-select always appends a space and the unit, as in "Red kg", or
                        // "Red " when the unit is "".
                        if(getMultiSelect().equals("1")){
                            formattedStr = AppUtils2.isBlank(getUnit()) ? value : value + " " + "(in " + getUnit() + ")";
                        }else{
                            formattedStr = value + " " + getUnit();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return formattedStr;
    }

    /**
     * "[]", which setValue stores for blank input, counts as empty here.
     */
    @Override
    public boolean isValueEmpty() {
        if ("[]".equals(getValue())) {
            return true;
        }
        return super.isValueEmpty();
    }

    public boolean isMultiSelect() {
        return "1".equals(getMultiSelect());
    }

    /**
     * For fixed_list, the value goes to removeItems on the LocalizedList that initPromptText
     * installed; other subtypes are not changed.
     */
    public void setFixedListItem(String value) {
        if ("fixed_list".equals(getSubType())) {
            ((LocalizedList) localizedSetting).removeItems(value);
        } else if ("img_fixed_list".equals(getSubType())) {

        }
    }

    public void setAddReference(String add_reference) {
        // Only the string "1" turns this on; a missing key reaches here as "" and gives false.
        this.addReference = "1".equals(add_reference);
    }

    @Override
    public int getIconResourceId() {
        return getIconForType(getSubType());
    }

    public List<String> getChoiceLines() {
        return choiceLines;
    }

    private int getIconForType(String subType) {
        // Every subtype gets the same drawable; the argument is not read.
        return R.drawable.ic_widget_fixedlist;
    }

    @Override
    public void setListValues(List<String> lines) {
        // Joins the lines with newlines and passes them through setChoices, so for fixed_list
        // choiceLines is rebuilt from them.
        setChoices(TextUtils.join("\n", lines));
    }

    @Override
    public String getValueOrDefault(boolean withUnit) {
        String formattedStr = "";
        try {
            if (getValue() != null) {
                if ("reference_list".equals(getSubType()) || "api_list".equals(getSubType())) {
                    JSONArray values = new JSONArray(getValue());
                    if (values.length() > 0) {
                        if ("1".equals(getMultiSelect())) {
                            formattedStr = (values.length() + " Selected");
                        } else if (values.length() == 1) {
                            JSONObject jObj = values.optJSONObject(0);
                            if (jObj != null) {
                                formattedStr = (jObj.optString("fot"));
                            }
                        }
                    }
                } else {
                    JSONArray values = new JSONArray(getValue());
                    if (values.length() > 0) {
                        StringBuilder builder = new StringBuilder();

                        for (int i = 0; i < values.length(); i++) {
                            if( i > 0){
                                builder.append("\n");
                                builder.append(localizeChoice(values.getString(i)));
                            }else{
                                builder.append(localizeChoice(values.getString(i)));
                            }
                        }
                        String value = builder.toString();
                        if(getMultiSelect().equals("1")){
                            formattedStr = AppUtils2.isBlank(getUnit()) ? value : value + " " + "(in " + getUnit() + ")";
                        }else{
                            formattedStr = value + " " + getUnit();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return formattedStr;
    }

    @Override
    public void initPromptText(JSONObject jsonObject) {
        // For fixed_list, the prompt, help text, choices and their "_ml" maps go into a
        // LocalizedList with this widget as its ListLocaleView; the casts in setChoicesValue,
        // clearChoices and setFixedListItem depend on this. Other subtypes use the base setup.
        if ("fixed_list".equals(getSubType())) {
            localizedSetting = new LocalizedList(getPrompt(), jsonObject.optJSONObject("prompt_ml"),
                    jsonObject.optString("help_text"), jsonObject.optJSONObject("help_text_ml"),
                    getChoices(), jsonObject.optJSONObject("choices_ml"), this);
        } else {
            super.initPromptText(jsonObject);
        }
    }

    @Override
    public String getSavedIds() {
        // Returns "-" when the display text is empty; getDisplayText can run up to three times
        // here.
        return getDisplayText(false) != null && !getDisplayText(false).equals("") ? getDisplayText(false) : "-";
    }

    @Override
    public int getPromptResourceId() {
        return R.string.choice_list_default_text;
    }
}
