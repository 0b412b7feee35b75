/*
 * Sub-form element that holds child widgets and keeps answers for them. Its value starts as an
 * empty JSON array, which also seeds answerHolder, and its markup feeds markupHolder.
 * refreshCounter recounts filled and total children, and getValueOrDefault and isValueEmpty read
 * that count, so they reflect only the last refresh. hasFailedChild walks the children: text
 * fields by failure flag, grid choice lists by checking the answer, and nested sub-forms
 * recursively.
 */
package app.form;

import com.zalretix.digitalclipboard.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.ColumnChoice;
import app.model.ColumnSelection;
import app.model.FormField;
import app.model.FormRecord;
import app.util.AppUtils2;
import app.validation2.FormValidator;

public class SubformElement extends Widget {
    protected FormField markupHolder = new FormField();
    protected FormRecord answerHolder = new FormRecord();

    /**
     * Returns true as soon as one child fails; the loop breaks on the first true, so earlier false
     * results are never carried past a failure. Children of other types leave the flag false.
     */
    public boolean hasFailedChild() {
        boolean hasFailedChild = false;
        for (Widget child : elements){
            if(child instanceof TextFieldWidget) {
                hasFailedChild = ((TextFieldWidget)child).getFailureFlag().equals("fail");
            } else if(child instanceof ChoiceListWidget && "grid_list".equals(child.getSubType())) {
                hasFailedChild = checkGridAnswer((ChoiceListWidget) child);
            }
            // Nested sub-forms are checked separately from the branches above, so failures deep in
            // the tree are found too.
            if(child instanceof SubformElement){
                SubformElement s = (SubformElement) child;
                    hasFailedChild = s.hasFailedChild();
            }
            if(hasFailedChild){
                break;
            }
        }
        return hasFailedChild;
    }

    /**
     * Parses the grid definition row by row and stops at the first grid row that equals any
     * answered row. It returns true only when that row has at least two choices and the second
     * one's name is "yes", ignoring case. Example: grid rows [A, yes] and [B, no] with answer [A,
     * yes] gives answerArray [A, yes], so the result is true. No match or a blank grid gives
     * false.
     */
    private boolean checkGridAnswer(ChoiceListWidget child) {
        List<ColumnChoice> answerArray = new ArrayList<>();
        List<List<ColumnChoice>> result = parseGridRows(child);
        if (!AppUtils2.isBlank(child.getChoicesGrid())) {
            try {
                JSONArray allRows = new JSONArray(child.getChoicesGrid());
                for (int x = 0; x < allRows.length(); x++) {
                    List<ColumnChoice> rowsData = parseRow(allRows.getJSONArray(x));
                    ColumnSelection columnSelection = new ColumnSelection(rowsData, false);
                    for (int y = 0; y < result.size(); y++) {
                        if (rowsMatch(rowsData, result.get(y))) {
                            columnSelection.setAllSelected(true);
                            answerArray.addAll(rowsData); break;
                        }
                    }
                    // Only the first matching grid row decides the result.
                    if(!answerArray.isEmpty()) break;
                }
                return !answerArray.isEmpty() && answerArray.size() > 1 && answerArray.get(1).getName().equalsIgnoreCase("yes");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Rows are equal when their ColumnChoice JSON strings are equal, so both choice order and
     * content must match.
     */
    private boolean rowsMatch(List<ColumnChoice> a, List<ColumnChoice> b) {
        return ColumnChoice.toJsonString(a).equals(ColumnChoice.toJsonString(b));
    }

    /**
     * Turns the widget's value, a JSON array of arrays, into rows of ColumnChoice. A value that
     * fails to parse is caught and gives an empty list, so no grid row matches.
     */
    private List<List<ColumnChoice>> parseGridRows(ChoiceListWidget widget) {
        List<List<ColumnChoice>> result = new ArrayList<>();
        try {
            JSONArray fullArray = new JSONArray(widget.getValue());
            if (!AppUtils2.isBlank(widget.getValue()) && AppUtils2.isJsonArray(widget.getValue())) {
                for (int j = 0; j < fullArray.length(); ++j) {
                    List<ColumnChoice> row = parseRow(fullArray.getJSONArray(j));
                    result.add(row);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private List<ColumnChoice> parseRow(JSONArray arr) {
        List<ColumnChoice> row = new ArrayList();
        if (!AppUtils2.isBlank(arr.toString())) {
            for (int i = 0; i < arr.length(); ++i) {
                row.add(new ColumnChoice(arr.optString(i)));
            }
        }
        return row;
    }

    private ArrayList<Widget> elements;
    protected String markup2;
    private String entryMode;

    @Override
    public String getValueOrDefault(boolean isPrint) {
        // Singular wording only for exactly one filled field. Example: 0 of 3 gives "0 fields
        // filled out of 3", and 1 of 3 gives "1 field filled out of 3".
        if(counter.filledCount != 1){
            return counter.filledCount + " fields filled out of " + counter.totalCount;
        } else {
            return counter.filledCount + " field filled out of " + counter.totalCount;
        }
    }

    @Override
    public int getPromptResourceId() {
        return R.string.stopwatch_default_text_tap_here;
    }

    @Override
    public int getTypeNameResourceId(boolean isOdk) {
        return 14;
    }

    @Override
    public String getMarkup() {
        return markup2;
    }

    /**
     * Entry mode defaults to "inline". The value is set to "[]" before answerHolder is built from
     * getValue, so answerHolder starts from that empty array.
     */
    public SubformElement(JSONObject json) {
        super(json);
        setEntryMode(json.optString("entry_mode", "inline"));
        elements = new ArrayList<>();
        // converter and setRequired are inherited from Widget and set for every sub-form.
        converter = new FormValidator();
        setRequired("2");
        setValue(new JSONArray().toString());

        markup2 = json.optString("markup");
        // The raw markup is kept both in markup2, returned by getMarkup, and in markupHolder,
        // which is named after the prompt.
        markupHolder.setFieldFormat(markup2);
        markupHolder.setFieldName(this.getPrompt());

        try {
            answerHolder.setFieldsJson(new JSONArray(getValue()).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private transient FieldCounter counter = new FieldCounter();

    /**
     * A transient field is null after deserialization, so a fresh (zero) counter is set here.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        counter = new FieldCounter();
    }

    /**
     * Must be called after the children or value change; until then the counts stay at their last
     * values, which are 0 and 0 for a new or deserialized element.
     */
    public void refreshCounter(){
        counter.countElements(elements, getValue());
    }

    public String getEntryMode() {
        return entryMode;
    }

    /** True when the sub-form holds stored answers (its value is a non-empty JSON array). */
    public boolean isLoaded() {
        try {
            return new JSONArray(getValue()).length() > 0;
        } catch (JSONException | NullPointerException e) {
            return false;
        }
    }

    /** True while the answers belong to no saved record. */
    public boolean isNewRecord() {
        // A saved id of zero or below counts as unsaved.
        return answerHolder.getSavedId() <= 0;
    }

    /** Marks whether the sub-form's answers changed since they were opened. */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Transient, so it reads false again after deserialization.
     */
    private transient boolean modified;

    public FormField getMarkupHolder() {
        return markupHolder;
    }

    public FormRecord getAnswerHolder() {
        return answerHolder;
    }

    public ArrayList<Widget> getElements() {
        return elements;
    }

    public boolean isFailed() {
        return failed;
    }


    
    
    /**
     * Not transient, unlike modified, so a failure mark survives serialization.
     */
    private boolean failed = false;
    
    
    
    
    private class FieldCounter implements Serializable {
        int filledCount = 0;
        int totalCount = 0;

        /**
         * Resets both counts, then counts enabled widgets only. Date pickers, static media, auto
         * numbers, computed values, URLs and nested subforms are skipped. filledCount rises for
         * each counted widget whose isValueEmpty() is false.
         */
        public void countElements(ArrayList<Widget> elements, String value) {
        	filledCount = 0;
        	totalCount = 0;
            // Display-only and nested subform elements are not counted
            for (Widget element : elements) {
                if (element instanceof DatePickerWidget2) {} else if (element instanceof StaticMediaWidget) {} else if (element instanceof AutoNumberWidget) {} else if (element instanceof ComputedValueWidget) {} else if (element instanceof UrlWidget) {} else if(element instanceof SubformElement){} else{
                    // Disabled widgets add to neither count. Example: three enabled text widgets,
                    // two filled, plus one disabled gives 2 filled out of 3.
                    if(element.isEnabled()) {
                        if (!element.isValueEmpty()) {
                            filledCount += 1;
                        }

                        totalCount += 1;
                    }
                }
            }
        }
    }

    @Override
    public boolean isValueEmpty() {
        // True when the last count found no enabled widget whose isValueEmpty() was false.
        return counter.filledCount == 0;
    }

    public void setEntryMode(String entryMode) {
        this.entryMode = entryMode;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_widget_subform;
    }

    @Override
    public void setMarkup(String markup) {
        this.markup2 = markup;
    }

    @Override
    public String getSavedIds() {
        return "NA";
    }
}
