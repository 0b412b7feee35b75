/*
 * Form widget whose value is a JSON array of child record guids, starting as "[]". The constructor
 * reads layout and sampling settings from the definition, using -1 for a missing subgroup size,
 * minimum or maximum. It also installs a ChildRecordsValidator as converter, which getParentGuid
 * relies on. hasFailedChild loads each child record from DataStore, builds its widgets and reports
 * whether any of them has failed, including nested child forms and subforms; it also replaces
 * childRecords with the loaded records. The display-text methods turn the guid array into a prompt
 * or a record count.
 */
package app.form;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db2.DataStore;
import app.model.FormField;
import app.model.FormRecord;
import app.util.AnswerMerger;
import app.util.AppUtils2;
import app.util.WidgetFactory;
import app.validation2.ChildRecordsValidator;

public class ChildFormWidget extends Widget {
    /**
     * "widget_type" of a plain child-records field: its subgroup size does not limit how many
     * records can be added.
     */
    public static final String DEFAULT_WIDGET_TYPE = "childrecords-widget";
    /**
     * The per-piece characteristic types, whose subgroup size is the sample size: adding more
     * child records than that fails validation.
     */
    public static final String SAMPLE_SIZE_TYPE_A = "variable-characteristic-widget";
    public static final String SAMPLE_SIZE_TYPE_B = "piece-attribute-characteristic-widget";

    @Override
    public String getSavedIds() {
        return "";
    }

    private int maximum;
    private int minimum;
    private String title;
    private String widgetType;
    private int subgroupSize;
    private String subgroupSizeField;
    private String partName;
    private String characteristicName;
    private int resolution;
    private String valueInputField;
    private String defectListName;
    private boolean autoReopen;
    private boolean autoSubmit;

    private boolean showInline;

    /**
     * Empty until hasFailedChild or setChildRecords fills it; hasFailedChild replaces the whole
     * list on each call.
     */
    private List<FormRecord> childRecords = new ArrayList<>();

    public static String childRecordsKey = "child_records";
    public static String batchByPieceAttrKey = "batch_by_piece_attr_char";
    public static String batchByGroupAttrKey = "batch_by_grp_attr_char";


    /**
     * Id of the child form, 0 when "child_form" is missing. hasFailedChild looks up the form field
     * by this id.
     */
    private int childForm;

    public ChildFormWidget(JSONObject attViewDefine) {
        super(attViewDefine);

        // Must be a ChildRecordsValidator, because getParentGuid casts converter to that
        // type.
        converter = new ChildRecordsValidator();
        // new JSONArray().toString() is "[]", so a new widget reads as empty through isValueEmpty.
        setValue(new JSONArray().toString());
        childForm = attViewDefine.optInt("child_form");
        // Inline display is on only when the key is exactly "1"; a missing key falls back to "2",
        // which is off. This flag picks the type id in getTypeNameResourceId.
        setShowInline(attViewDefine.optString("child_show_inline", "2").equals("1"));

        setCharacteristicName(attViewDefine.optString("characteristic_name"));
        setWidgetType(attViewDefine.optString("widget_type"));
        setPartName(attViewDefine.optString("part_name"));
        setSubgroupSize(attViewDefine.optInt("subgroup_size", -1));
        setResolution(attViewDefine.optInt("resolution"));
        setSubgroupSizeField(attViewDefine.optString("subgroup_size_field"));
        setValueInputField(attViewDefine.optString("value_input_field"));
        setDefectListName(attViewDefine.optString("defect_list_name"));
        setMinimum(attViewDefine.optInt("minimum", -1));
        setMaximum(attViewDefine.optInt("maximum", -1));
        setAutoReopen(attViewDefine.optBoolean("auto_reopen", false));
        setAutoSubmit(attViewDefine.optBoolean("auto_submit", false));
    }

    public boolean hasFailedChild() {
        // load the child records and their widgets, then look for a failed widget
        boolean hasFailed = false;
        // Each call opens its own DataStore and calls reset once every record is loaded. The
        // failure walk afterwards uses only the widgets already built.
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        List<FormRecord> formRecords = new ArrayList<>();
        try {
            JSONArray recordArray = new JSONArray(getValue());

            for(int i=0;i<recordArray.length();i++){
                // The same child form definition applies to every guid; it is fetched by
                // getChildForm on each pass, and a null field format skips that record.
                FormField formField = dataStore.findTaskByValue(getChildForm());

                if(formField.getFieldFormat() != null) {
                    String guid = recordArray.getString(i);
                    FormRecord record = dataStore.findItemByName(guid);
                    // Combines the form's field format with the record's stored fields JSON; the
                    // widgets below are built from the result.
                    JSONArray recordFieldsJson = AnswerMerger.mergeAnswerValues(formField.getFieldFormat(), record.getFieldsJson());

                    ArrayList<Widget> childFormWidgets = null;
                    try {
                        childFormWidgets = WidgetFactory.loadWidgets(recordFieldsJson, formField.getFieldId(), record.getUniqueId(), true);
                    } catch (WidgetFactory.WidgetBuildException e) {
                        e.printStackTrace();
                        // On a build error, the widget list carried by the exception is used, so
                        // the record is still added and checked.
                        childFormWidgets = e.getWidgetArrayList();
                    }

                    record.setWidgets(childFormWidgets);
                    formRecords.add(record);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setChildRecords(formRecords);
        dataStore.reset();
        //lookthrough for failed
        for(FormRecord record : childRecords){
            //now try to find failed widget
            for(Widget w : record.getWidgetArrayList()){
                // A widget counts as failed in four cases: a text field whose failure flag is
                // "fail", a grid_list choice list with a yes second choice, or a nested subform or
                // child form that reports a failed child. The last two recurse, and each nested
                // child form opens its own DataStore.
                if(w instanceof TextFieldWidget){
                    TextFieldWidget failWidget = (TextFieldWidget)w;
                    hasFailed = failWidget.getFailureFlag().equals("fail");
                }else if(w instanceof ChoiceListWidget && "grid_list".equals(w.getSubType())){
                    ChoiceListWidget cWidget = (ChoiceListWidget) w;
                    hasFailed = cWidget.hasYesSecondChoice();
                }else if(w instanceof SubformElement){
                    SubformElement cWidget = (SubformElement)w;
                    hasFailed = cWidget.hasFailedChild();
                }else if(w instanceof ChildFormWidget){
                    ChildFormWidget cWidgetS = (ChildFormWidget) w;
                    hasFailed = cWidgetS.hasFailedChild();
                }

                // hasFailed is reassigned for every widget, so the break must come right after the
                // check. This break only leaves the current record, hence the second break below.
                if(hasFailed){
                    break;
                }
            }


            if(hasFailed){
                break;
            }
        }

        // Example: value ["g1","g2"], where g2 holds a text field flagged "fail", returns true.
        // "[]" returns false without any lookups.
        return hasFailed;
    }

    @Override
    public String getParentGuid() {
        return ((ChildRecordsValidator)converter).getRecordsJson(this);
    }

    @Override
    public boolean isValueEmpty() {
        // "[]" (no child records) counts as empty.
        if ("[]".equals(getValue())) {
            return true;
        }

        return super.isValueEmpty();
    }

    @Override
    public String getValueOrDefault(boolean mvOnly) {

        String strVal = getValue();

        // For the multi-view text, a blank value, or an array that is empty or fails to parse,
        // gives the add prompt. Otherwise the result is a plural string with the count; e.g. three
        // guids pass 3 as both the quantity and the format argument.
        if (mvOnly) {
            if (AppUtils2.isBlank(strVal))
                return "Tap here to add ";

            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(strVal);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonArray != null && jsonArray.length() > 0)
                return Axonator.getContext().getResources().getQuantityString(R.plurals.child_records_count, jsonArray.length(), jsonArray.length());
            else
                return "Tap here to add ";
        } else {
            // Values of at most two characters, such as "[]", count as no records and show the
            // empty-screen string formatted with "child". Anything longer falls through to "Tap
            // here to view".
            if (strVal == null || strVal.length() <= 2) {
                return Axonator.getContext().getResources().getString(R.string.empty_screen_child_records,"child");
            }
        }
        return "Tap here to view";

    }

    @Override
    public int getIconResourceId() {
        return R.drawable.ic_child_record;
    }

    @Override
    public int getPromptResourceId() {
        return R.string.tap_here_to_add_child_record_text;
    }

    @Override
    public int getTypeNameResourceId(boolean mvOnly) {
        return showInline ? 106 : 21;
    }

    public List<FormRecord> getChildRecords() {
        return childRecords;
    }

    public int getChildForm() {
        return childForm;
    }

    public int getMaximum() {
        return maximum;
    }

    public int getMinimum() {
        return minimum;
    }

    public String getTitle() {
        return title;
    }

    public int getSubgroupSize() {
        return subgroupSize;
    }

    public String getSubgroupSizeField() {
        return subgroupSizeField;
    }

    public String getWidgetType() {
        return widgetType;
    }

    public boolean isAutoReopen() {
        return autoReopen;
    }

    public boolean isAutoSubmit() {
        return autoSubmit;
    }

    public void setAutoReopen(boolean autoReopen) {
        this.autoReopen = autoReopen;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    public void setCharacteristicName(String characteristicName) {
        this.characteristicName = characteristicName;
    }

    public void setChildRecords(List<FormRecord> childRecords) {
        this.childRecords = childRecords;
    }

    public void setShowInline(boolean showInline) {
        this.showInline = showInline;
    }

    public void setDefectListName(String defectListName) {
        this.defectListName = defectListName;
    }

    public void setMaximum(int maximum) {
        this.maximum = maximum;
    }

    public void setMinimum(int minimum) {
        this.minimum = minimum;
    }

    public void setTitle2(String title) {
        this.title = title;
    }

    public void setPartName(String partName) {
        this.partName = partName;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    public void setSubgroupSize(int subgroupSize) {
        this.subgroupSize = subgroupSize;
    }

    public void setSubgroupSizeField(String subgroupSizeField) {
        this.subgroupSizeField = subgroupSizeField;
    }

    public void setValueInputField(String valueInputField) {
        this.valueInputField = valueInputField;
    }

    public void setWidgetType(String widgetType) {
        this.widgetType = widgetType;
    }

}
