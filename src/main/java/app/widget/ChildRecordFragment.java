/*
 * Shows and edits the child records linked to one form widget, whose value is a JSON array of
 * record ids held either as plain strings or as objects with an "id" key. onResume calls
 * reloadChildRecords, which reads that value, fetches matching records from DataStore, maps them
 * to Selection rows in childRecords for ChildRecordAdapter, and sets the add button's enabled
 * state. The add button and row taps open ActForm with request code 2101. onActivityResult merges
 * the returned ids into keptIdsJson and pushes it through onValueChanged, and a row delete does
 * the same with a pruned array. Per-parent lists of draft ids live in SharedPreferences as Gson
 * JSON and decide which rows are highlighted.
 */
package app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalretix.Acts.ActForm;
import com.zalretix.custom.AxListWithEmptyView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db2.DataStore;
import app.form.ChildFormWidget;
import app.form.TextFieldWidget;
import app.input.Selection;
import app.mapper.PlaceItemMapper;
import app.model.FormField;
import app.model.FormRecord;
import app.ui2.ChildRecordAdapter;
import app.util.AnswerMerger;
import app.util.AppUtils2;
import app.util.WidgetFactory;
import app.validation.ElementInfo;

import app.listener.OnItemClickListener;
import app.listener.ReferenceHost;

import com.google.gson.Gson;

public class ChildRecordFragment extends BaseWidgetFragment<ChildFormWidget> {

    // Limits read from the most recently updated child record widget
    public static int minChildPosition = -1;
    public static int maxChildPosition = -1;
    /**
     * Set only by updateAddButtonForDraft, to the widget's subgroup size, for widgets with a
     * non-default type; like the two limits above it is static, so every instance overwrites the
     * same value.
     */
    public static int lastChildPosition = -1;


    private Button addChildButton;
    private AxListWithEmptyView childList;
    private ChildRecordAdapter childAdapter;
    /**
     * Row list handed to ChildRecordAdapter in bindListeners; it is cleared and refilled in place,
     * never reassigned, and notifyDataSetChanged follows each rebuild.
     */
    private List<Selection> childRecords = new ArrayList<>();

    /**
     * Child form definition, looked up from widget.getChildForm() in refreshWidget; it supplies
     * the button label, the empty-screen text and the form id sent to ActForm.
     */
    private FormField workflow;
    /**
     * Hosting activity, cast in bindListeners; it gives the record key used for draft lists and
     * the parent record id passed to findChildRecord.
     */
    private ReferenceHost parentHost;


    private PlaceItemMapper recordMapper = new PlaceItemMapper();


    private Map<String, Selection> recordsByName = new HashMap<>();
    /**
     * Value sent to the value listener by onValueChanged. It is reset to the widget value on every
     * reload and replaced by the pruned or merged array after a delete or a child form result.
     */
    private String keptIdsJson = "";


    private boolean pendingAutoOpen = false; // Flag to track if the add screen should be opened again

    private boolean showDefects = false;

    private FrameLayout noRecordsLayout;

    private TextView messageText;
    SharedPreferences keptPrefs;

    /**
     * Maps a parent record key to the titles of its draft child records; loaded from the
     * savedDraftDevices preference and written back whole by removeDraftDevice.
     */
    HashMap<String, ArrayList<String>> draftDevices = new HashMap<>();

    /**
     * Reads the widget value as an array of plain id strings, in stored order. If parsing fails,
     * the exception is printed and the ids read so far, possibly none, are returned.
     */
    private List<String> readIdList() {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray sourceOfTruth = new JSONArray(widget.getValue());

            for (int i=0; i<sourceOfTruth.length(); i++) {
                ids.add(sourceOfTruth.getString(i));
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        return ids;
    }

    /**
     * Reads the "id" of each child object in the widget value.
     */
    private List<String> readChildIds() {
        List<String> ids = new ArrayList<>();
        try {
            JSONArray sourceOfTruth = new JSONArray(widget.getValue());

            for (int i=0; i<sourceOfTruth.length(); i++) {
                JSONObject child = (JSONObject) sourceOfTruth.get(i);
                // Entries without an "id" key are skipped, so the list can be shorter than the
                // array; a JSONException ends the loop and returns what was gathered.
                if (child.has("id")) {
                    ids.add(child.optString("id"));
                }
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        return ids;
    }

    /**
     * Decides the value format from the first element alone: ["a","b"] gives true and [{"id":"a"}]
     * gives false, so a mixed array is classified by whichever kind comes first.
     */
    private boolean isLegacyIdList() {
        try {
            JSONArray sourceOfTruth = new JSONArray(widget.getValue());
            if (sourceOfTruth.length() > 0) {
                Object firstValue = sourceOfTruth.get(0);
                return !(firstValue instanceof JSONObject);
            }
        } catch (JSONException exc) {
            exc.printStackTrace();
        }
        // Default to legacy behavior when empty or unreadable
        return true;
    }

    /**
     * Opens a DataStore, fetches one FormRecord by numeric id and resets the store before
     * returning. Both callers pass parentHost.getParentRecordId(), so the record returned is the
     * parent record.
     */
    private FormRecord findChildRecord(long childRecordItemUniqueId) {
        DataStore dataStore = new DataStore(getActivity());
        dataStore.useHelper();
        FormRecord childFormRecord = dataStore.findItemByValue(childRecordItemUniqueId);
        dataStore.reset();

        return childFormRecord;
    }
    /**
     * Replaces draftDevices with the map stored under savedDraftDevices. When the key is absent or
     * parsing throws, the previous map is kept and the error printed; a keptPrefs that is still
     * unset raises an exception that is caught the same way.
     */
    private void loadDraftDevices() {
        try {
            String content = keptPrefs.getString("savedDraftDevices", null);
            if (content != null) {
                Type type = new TypeToken<HashMap<String, ArrayList<String>>>() {
                }.getType();
                Gson converter = new Gson();
                draftDevices = converter.fromJson(content, type);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }
    /**
     * Sets the message, labels and edit mode for the current action on each refresh, and in any
     * mode other than display it may open the add screen at once.
     */
    @Override
    protected void refreshWidget() {
        super.refreshWidget();
        if (isValid() == true) {
            messageText.setText("Tap button below to add");
        } else {
            messageText.setVisibility(View.GONE);
        }
        // This must be set before loadDraftDevices below and before removeDraftDevice writes.
        keptPrefs = getActivity().getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);

        loadDraftDevices();

        // childAdapter exists only after bindListeners has run, hence the null check.
        if (childAdapter != null) {
            childAdapter.setHighlightedIds(draftDevices.get(parentHost.getRecordKey()));
        }

        showDefects = getArguments().getBoolean("ACTION_SHOW_DEFECTS", false);

        DataStore store = new DataStore(getActivity());
        store.useHelper();
        // The child form definition is fetched again on each refresh and drives the empty-screen
        // text and the button label below.
        workflow = store.findTaskByValue(widget.getChildForm());
        store.reset();

        childList.showEmptyViewWithImageAndText(getString(com.zalretix.digitalclipboard.R.string.empty_screen_child_records,
                workflow.getFieldName()), "", "", com.zalretix.digitalclipboard.R.drawable.form_empty_page);
        // The empty view's own floating button is hidden, so addChildButton is what starts a new
        // record.
        childList.getEmptyView().getFabButton().setVisibility(View.GONE);

        addChildButton.setText("Add " + this.workflow.getFieldName());



        if ("ACTION_DISPLAY".equals(action)) {

            // In display mode, the add button should never be shown
            addChildButton.setVisibility(View.GONE);

            childAdapter.setEditable(false);

        } else {
            // Show button regardless in other cases
            addChildButton.setVisibility(View.VISIBLE);

            childAdapter.setEditable(true);


            // Open the add screen right away when there are no records
            // and no help text
            try {
                // Auto-open rule: an empty array with blank help text clicks the add button (for
                // example value "[]" with no help), while any non-empty array does nothing.
                JSONArray keptIds = new JSONArray(widget.getValue());
                if (keptIds.length() > 0) {

                } else if (keptIds.length() == 0 && AppUtils2.isBlank(widget.getHelpText())) {
                    addChildButton.performClick();
                }
            } catch (JSONException exc) {
                exc.printStackTrace();

                // A value that is not a JSON array, such as an empty string, is treated like an
                // empty list: the add screen opens when the help text is blank.
                if (AppUtils2.isBlank(widget.getHelpText())) {
                    addChildButton.performClick();
                }
            }

        }
    }

    /**
     * -1 means no limit. Example with min 1 and max 3: 2 records leaves the button enabled, 3
     * disables it, 0 enables it, and 5 disables it. With only a max set, reaching or passing it
     * disables. With only a min set, the button is always enabled.
     */
    private void updateAddButtonState(int recordsCount) {
        // Reads the limits fresh on each call and also publishes them in the static fields,
        // overwriting whatever another instance stored there.
        int minPos = widget.getMinimum();
        int maxPos = widget.getMaximum();
        maxChildPosition = maxPos;
        minChildPosition = minPos;

        if( minPos != -1 && maxPos != -1 ) {
            if( recordsCount >= minPos && recordsCount <= maxPos ) {
                if( recordsCount == maxPos ) {
                    addChildButton.setEnabled(false);
                }
                else {
                    addChildButton.setEnabled(true);
                }
            }
            else {
                // Outside the range only the upper bound matters: a count below the minimum stays
                // enabled, and a count above the maximum is disabled.
                addChildButton.setEnabled( recordsCount < maxPos);
            }
        }
        else if( maxPos != -1 ) {
            addChildButton.setEnabled( recordsCount < maxPos );
        }
        else {
            addChildButton.setEnabled(true);
        }
    }

    /**
     * Adds a cap for widgets whose type is set and differs from DEFAULT_WIDGET_TYPE: the button
     * stays enabled only if it already was and the count is below the subgroup size. Example: with
     * subgroup size 4, 3 records keep it enabled and 4 records disable it; a size of -1 always
     * disables it. Default or blank types leave the button as it is.
     */
    private void updateAddButtonForDraft(int recordsCount) {
        if( !AppUtils2.isBlank( this.widget.getWidgetType() ) && this.widget.getWidgetType().equals(ChildFormWidget.DEFAULT_WIDGET_TYPE) == false ) {
            addChildButton.setEnabled(addChildButton.isEnabled() && widget.getSubgroupSize() != -1 && recordsCount < widget.getSubgroupSize());
            lastChildPosition = widget.getSubgroupSize();
        }
    }


    /**
     * Casts the hosting activity to ReferenceHost, so that activity must implement it, and creates
     * the adapter over childRecords. childAdapter stays null until this runs, while refreshWidget,
     * registerCallbacks and reloadChildRecords all use it.
     */
    @Override
    protected void bindListeners() {
        parentHost = (ReferenceHost)getActivity();
        childAdapter = new ChildRecordAdapter(childRecords);


        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());

        childList.setLayoutManager(layoutManager);
        childList.setAdapter(childAdapter);
    }

    /**
     * Runs the base handling and then sends keptIdsJson with this widget's index. Callers must
     * therefore set keptIdsJson first, as removeFromSavedIds and onActivityResult do.
     */
    @Override
    public void onValueChanged() {
        super.onValueChanged();

        /**
         * Tell the resident listener to update it's value
         * so it's synced with us
         */
        valueListener.onValueChanged(keptIdsJson, currentWidgetIndex);
    }


    /**
     * Drops one title from the current parent's draft list, then saves the whole map to
     * preferences as Gson JSON. The map is written even when the parent has no list or the title
     * was absent. apply() writes asynchronously, and any exception, including one from an unset
     * keptPrefs, is printed and ignored.
     */
    private void removeDraftDevice(String guidWithChildIdentifier) {
        // REMOVE DRAFT DEVICE FROM SHARED PREFERENCES
        try {
            ArrayList<String> devices = draftDevices.get(parentHost.getRecordKey());
            if( devices != null ) {
                devices.remove(guidWithChildIdentifier);
                draftDevices.put(parentHost.getRecordKey(), devices);
            }

            Gson converter = new Gson();

            String json = converter.toJson(draftDevices);

            keptPrefs.edit().putString("savedDraftDevices", json).apply();

        } catch ( Exception exc ) {
            exc.printStackTrace();
        }

    }


    /**
     * Removes a child record from the kept ids of this widget.
     *
     * @param recordName name of the child record
     */
    private void removeFromSavedIds(String recordName) {
        if( AppUtils2.isBlank(recordName) ) {
            return;
        }

        try {
            JSONArray sourceIds;
            if( !AppUtils2.isBlank(widget.getValue()) ) {
                sourceIds = new JSONArray(widget.getValue());
            }
            else {
                sourceIds = new JSONArray();
            }

            // Keeps every entry whose id differs, comparing strings directly and objects by their
            // "id", so both formats work. Example: [{"id":"a"},{"id":"b"}] minus "b" gives
            // [{"id":"a"}], and ["a","a"] minus "a" gives [].
            JSONArray removeFrom = new JSONArray();
            for (int i=0; i<sourceIds.length(); i++) {
                Object entry = sourceIds.opt(i);
                String entryId = entry instanceof JSONObject ? ((JSONObject) entry).optString("id") : sourceIds.optString(i);
                if (entryId.equals(recordName) == false) {
                    removeFrom.put(entry);
                }
            }
            // Only keptIdsJson and the listener receive the new array; widget.getValue() is not
            // changed here.
            keptIdsJson = removeFrom.toString();

            onValueChanged();
        } catch ( JSONException exc ) {
            exc.printStackTrace();
        }

        afterChildrenChanged();
    }


    private void afterChildrenChanged() {
    }
    /**
     * Rebuilds the rows from the widget value on each resume, before the base class handling runs.
     */
    @Override
    public void onResume() {

        reloadChildRecords();

        super.onResume();
    }

    /**
     * Rebuilds childRecords from the widget value. Legacy string lists are fetched by id, and
     * object lists by name with status DRAFT in modify mode and SAVED otherwise. In modify mode
     * rows follow the stored id order and the validation result picks the selected row. Other
     * modes list every fetched row as enabled, with deletion switched off. Afterwards it refreshes
     * the adapter, recomputes the add button and, when armed, schedules one auto-open.
     */
    private void reloadChildRecords() {
        loadDraftDevices();

        if (childAdapter != null) {
            childAdapter.setHighlightedIds(draftDevices.get(parentHost.getRecordKey()));
        }
        // Resets keptIdsJson so that a later onValueChanged sends the stored value rather than an
        // older edit.
        keptIdsJson = widget.getValue();
        List<FormRecord> recordsRaw = new ArrayList<>();

        if (isLegacyIdList()) {
            DataStore dataStore = new DataStore(getActivity());
            dataStore.useHelper();
            List<String> kept = readIdList();
            recordsRaw = dataStore.findItemsByList(widget.getChildForm(), kept);
            dataStore.reset();

            List<Selection> records = recordMapper.mapAll(recordsRaw);
            childRecords.clear();

            if( "ACTION_MODIFY".equals(action) == true ) {
                sortRecordsByOrder(records, kept);
                childRecords.addAll(records);


                ElementInfo status = widget.validate();
                // A validation kind of 1 clears the selection; any other kind selects the row at
                // the reported width.
                if( status.kind == 1 ) {
                    childAdapter.setSelectedPosition(-1);
                }
                else {
                    childAdapter.setSelectedPosition(status.width);
                }

                afterChildrenChanged();
            }
            else {
                // Outside modify mode the delete listener is removed and each row is marked
                // enabled, which also keeps SHOW_VALIDATIONS false when that row is tapped.
                childAdapter.setDeleteListener(null);
                for (Selection record : records) {
                    record.setEnabled(true);
                    childRecords.add(record);
                }
            }

        } else {
            DataStore dataStore = new DataStore(getActivity());
            dataStore.useHelper();
            List<String> childIds = readChildIds();
            // The action picks which save state is fetched: DRAFT while modifying, SAVED
            // otherwise.
            String status = "ACTION_MODIFY".equals(action) ? "DRAFT" : "SAVED";
            recordsRaw = dataStore.findItemsByNames(widget.getChildForm(), status, childIds);
            dataStore.reset();

            List<Selection> records = recordMapper.mapAll(recordsRaw);
            childRecords.clear();

            if ("ACTION_MODIFY".equals(action)) {
                sortRecordsByOrder(records, childIds);
                childRecords.addAll(records);

                ElementInfo status2 = widget.validate();
                // Same selection rule as in the legacy branch.
                if( status2.kind == 1 ) {
                    childAdapter.setSelectedPosition(-1);
                }
                else {
                    childAdapter.setSelectedPosition(status2.width);
                }

                afterChildrenChanged();
            }
            else {
                childAdapter.setDeleteListener(null);

                for (Selection record : records) {
                    record.setEnabled(true);
                    childRecords.add(record);
                }
            }

        }

        // The count passed on is the number of rows actually found, which can be fewer than the
        // stored ids when some are not in the store or, in modify mode, not matched by sorting.
        childAdapter.notifyDataSetChanged();
        // updateAddButtonForDraft runs last and can only keep or disable the state set here.
        updateAddButtonState(childRecords.size());
        updateAddButtonForDraft(childRecords.size());

        // pendingAutoOpen is cleared before posting, so one armed result yields a single click 500
        // ms later on this thread's looper, and only if the button is still enabled after the
        // limits above.
        if (addChildButton.isEnabled() && pendingAutoOpen) {
            pendingAutoOpen = false;

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    addChildButton.performClick();
                }
            }, 500);
        }
    }

    /**
     * Reorders records to follow instanceOrder, matching each id to the first record whose title
     * equals it. Example: order [b, a] with records [a, b, c] gives [b, a], so c is dropped, and a
     * repeated id repeats its row. A null order empties the list. Measurement prompts are loaded
     * for the kept rows before they are put back.
     */
    private void sortRecordsByOrder(List<Selection> records, List<String> instanceOrder) {
        ArrayList<Selection> temp = new ArrayList<>();
        if( instanceOrder != null && records != null ) {
            for(String order: instanceOrder) {
                for(Selection item: records) {
                    if( item.getTitle().equals(order) ) {
                        temp.add(item);
                        break;
                    }
                }
            }
        }
        records.clear();

        loadMeasurementPrompts(temp);

        records.addAll(temp);
    }

    /**
     * For each row, loads its form definition, merges the row's saved answers into it, and finds
     * the first prompt or label node whose prompt_type is MeasurementPrompt. That node is built
     * into a TextFieldWidget and its validation result is stored as the row's handler. Rows
     * without such a node keep their handler, and a JSONException ends the scan for that row only.
     * One DataStore serves the whole loop.
     */
    private void loadMeasurementPrompts(List<Selection> recordsRaw) {
        DataStore dataStore = new DataStore(getActivity());
        dataStore.useHelper();
        FormField childForm = null;

        for(Selection record: recordsRaw) {
            childForm = dataStore.findTaskByValue(record.getSource().getFormId());
            JSONArray formObject = AnswerMerger.mergeAnswerValues(childForm.getFieldFormat(), record.getSource().getFieldsJson());
            try {
                for( int i=0;  i<formObject.length(); ++i ) {
                    JSONObject node = formObject.getJSONObject(i);
                    if( node.optString("type").equals("prompt-widget") || node.optString("type").equals("label-widget")) {
                        if( node.optString("prompt_type").equals("MeasurementPrompt") == true ) {
                            TextFieldWidget widget = (TextFieldWidget) WidgetFactory.createWidget(node);
                            record.setHandler(widget.validate());
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        dataStore.reset();
    }

    @Override
    protected int getLayoutId() {
        return com.zalretix.digitalclipboard.R.layout.widget_fragment_child_record;
    }

    @Override
    protected void registerCallbacks() {
        // Row taps open the tapped record in ActForm under request code 2101, which
        // onActivityResult handles.
        childAdapter.setItemListener(new OnItemClickListener() {

            @Override
            public void onItemClick(int relativePosition) {
                Selection currentSelection = childRecords.get(relativePosition);

                // Rows saved as TEMP_CHILD_RECORD do not open.
                if( "TEMP_CHILD_RECORD".equals(currentSelection.getSource().getSaveState())) {
                    return;
                }
                if( "ACTION_MODIFY".equals(action) ) {
                    // In modify mode the current widget value is pushed to the listener before the
                    // child form opens.
                    valueListener.onValueChanged(widget.getValue(), currentWidgetIndex);
                }


                FormRecord parentObject = findChildRecord(parentHost.getParentRecordId());
                FormRecord formObject = currentSelection.getSource();
                FormField form = workflow;

                Intent intent = new Intent(getActivity(), ActForm.class);
                intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");
                intent.putExtra("IS_DRAFT", true);
                intent.putExtra("ACTION_SHOW_DEFECTS", showDefects );
                intent.putExtra("com.axonator.ARG_MODIFY", "ACTION_MODIFY".equals(action));

                // Nothing is launched when either the child form or the parent record is missing.
                if (form != null && parentObject != null) {
                    intent.putExtra("com.axonator.extras.FORM_ID", form.getFieldId());
                    intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", parentObject.getUniqueId());
                    intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", currentSelection.isEnabled() == false);
                    intent.putExtra("com.axonator.extras.GUID_AS_PARENT_GUID", widget.getGuid());
                    intent.putExtra("com.axonator.extras.CHILD_IDENTIFIER", widget.getIdentifier());
                    intent.putExtra("ASSET_FORM_OBJECT", formObject);
                    if( widget instanceof ChildFormWidget ) {
                        intent.putExtra("com.axonator.extras.IS_AUTO_SUBMIT", widget.isAutoSubmit());
                        intent.putExtra("com.axonator.extras.IS_AUTO_REOPEN", widget.isAutoReopen() );
                    }


                    startActivityForResult(intent, 2101);
                }
            }
        });

        // The add button starts a new child record in ActForm, also under request 2101, after
        // syncing the current value to the listener.
        addChildButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActForm.class);

                intent.putExtra("IS_DRAFT", false);
                intent.putExtra("com.axonator.extras.FORM_ID", workflow.getFieldId());

                valueListener.onValueChanged(widget.getValue(), currentWidgetIndex);

                FormRecord parentObject = findChildRecord(parentHost.getParentRecordId());
                intent.putExtra("com.axonator.extras.PARENT_ASSET_OBJECT_UID", parentObject.getUniqueId());
                intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", showValidations);
                intent.putExtra("com.axonator.extras.GUID_AS_PARENT_GUID", widget.getGuid());
                intent.putExtra("com.axonator.extras.CHILD_IDENTIFIER", widget.getIdentifier());
                if( widget instanceof ChildFormWidget ) {
                    intent.putExtra("com.axonator.extras.IS_AUTO_SUBMIT", widget.isAutoSubmit());
                    intent.putExtra("com.axonator.extras.IS_AUTO_REOPEN", widget.isAutoReopen() );

                }

                intent.setAction("com.axonator.ACTION_ADD_CHILD_RECORD");
                if (workflow == null) {
                    Toast.makeText(getActivity(), "Child Record Workflow not found", Toast.LENGTH_SHORT).show();
                } else {
                    startActivityForResult(intent, 2101);
                }
            }
        });
        // Delete runs in this order: remove the record from the database by title, drop its id
        // from the saved array and notify the listener, remove the row, rebuild the list from the
        // widget value, then drop the title from the draft list in preferences.
        childAdapter.setDeleteListener(new ChildRecordAdapter.OnDeleteListener() {
            @Override
            public void onDeleteClick(int currentPosition) {
                Selection deleted = childRecords.get(currentPosition);

                // DELETE FROM DB
                DataStore 
                        dataStore = new DataStore(getActivity());
                dataStore.useHelper();
                dataStore.deleteItem(deleted.getTitle());
                dataStore.reset();

                removeFromSavedIds(deleted.getTitle());

                // REMOVE FROM RAM
                childRecords.remove(currentPosition);

                //refresh widget
                reloadChildRecords();


                removeDraftDevice(deleted.getTitle());

                childAdapter.notifyDataSetChanged();
            }
        });
        

    }


    @Override
    protected void bindViews() {
        View v = getView();

        // Throws when the fragment has no view, because every field below is looked up in it.
        if( v == null ) {
            throw new RuntimeException("View can't be null");
        }
        addChildButton = (Button) v.findViewById(com.zalretix.digitalclipboard.R.id.btnAddChildRecord);
        childList = (AxListWithEmptyView) v.findViewById(com.zalretix.digitalclipboard.R.id.rvChildRecordList);
        noRecordsLayout = (FrameLayout) v.findViewById(com.zalretix.digitalclipboard.R.id.flNoChildRecordsFound);
        messageText = (TextView)v.findViewById(com.zalretix.digitalclipboard.R.id.tvMessage);
    }

    /**
     * Handles returns from ActForm. A qualifying result rebuilds the id array as a set: every
     * stored id, every other draft id returned, and the just-saved id unless the result is 3.
     * Legacy lists stay plain strings, while object lists keep existing objects whole and wrap new
     * ids as {"id": id}. Example: stored [{"id":"a","x":1}], other drafts [b], saved c and result
     * -1 give {"id":"a","x":1}, {"id":"b"} and {"id":"c"}, in the key order of the JSONObject used
     * as the set.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ArrayList<String> draftOthers = new ArrayList<>();
        if( data != null ) {
            // The extra can be absent, leaving draftOthers null; the null case is handled below.
            draftOthers = data.getStringArrayListExtra("com.axonator.DATA_CHILD_RECORD_FORM_OBJECTS");
        }

        // Only a child form result (request 2101) in modify mode that carries data counts: a
        // saved record (result -1 or 1), or more than one other draft (result 3).
        if (requestCode == 2101 && action.equals("ACTION_MODIFY") && data != null &&
                ((resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER)
                || draftOthers != null && draftOthers.size() > 1 && resultCode == 3))  {
            if (draftOthers == null) {
                draftOthers = new ArrayList<>();
            }

            String justSaved = data.getStringExtra("com.axonator.DATA_CHILD_RECORD_FORM_OBJECT");
            boolean isReopen = data.getBooleanExtra("com.axonator.DATA_CHILD_RECORD_REOPEN", false);

            // The just-saved id is taken out of the other drafts, so only the rules below decide
            // whether it is added (any qualifying result but 3) or left out (result 3).
            draftOthers.remove(justSaved);

            try {
                JSONArray sourceOfTruth;
                if( !AppUtils2.isBlank(widget.getValue()) ) {
                    sourceOfTruth = new JSONArray(widget.getValue());
                }
                else {
                    sourceOfTruth = new JSONArray();
                }

                // The keys of this object act as a set of ids: putting the same id twice keeps one
                // entry, and the values are not used.
                JSONObject dataToBeLogged = new JSONObject();
                // The format is judged from the stored value, and an empty value counts as legacy,
                // so the first child saved into an empty widget is stored as a plain string.
                boolean legacy = isLegacyIdList();
                Map<String, JSONObject> storedChildren = new HashMap<>();
                for (int i=0; i<sourceOfTruth.length(); i++) {
                    Object entry = sourceOfTruth.opt(i);
                    String entryId = entry instanceof JSONObject ? ((JSONObject) entry).optString("id") : sourceOfTruth.optString(i);
                    if (entry instanceof JSONObject) {
                        storedChildren.put(entryId, (JSONObject) entry);
                    }
                    dataToBeLogged.put(entryId, "");
                }

                for (String other: draftOthers) {
                    dataToBeLogged.put(other, "");
                }

                if( resultCode == 3 ) {
                    draftOthers.remove(justSaved);
                }


                if( resultCode != 3 ) {
                    dataToBeLogged.put(justSaved, "");
                }

                Iterator<String> keys = dataToBeLogged.keys();

                JSONArray kept = new JSONArray();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (legacy) {
                        kept.put(key);
                    } else {
                        // Existing objects are reused whole so their other fields survive; new ids
                        // become objects holding only "id".
                        kept.put(storedChildren.containsKey(key) ? storedChildren.get(key) : new JSONObject().put("id", key));
                    }
                }

                keptIdsJson = kept.toString();

                // keptIdsJson is set just before this call so that the listener receives the
                // merged array.
                onValueChanged();

                reloadWidget();


                // Only RESULT_OK can arm auto-reopen. The flag is acted on in the next
                // reloadChildRecords.
                if ( resultCode == Activity.RESULT_OK && widget.isAutoReopen() && addChildButton.isEnabled() && isReopen == false) {
                    pendingAutoOpen = true;
                } else {
                    pendingAutoOpen = false;
                }
            } catch (JSONException exc) {
                exc.printStackTrace();
            }
        }
    }

}
