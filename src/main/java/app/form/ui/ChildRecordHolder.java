/*
 * Shows a child-form widget as a list of its linked child records, with an add button, a prompt
 * that carries the record count, and an empty view with validation text. bind reads the record ids
 * from the widget's JSON value, fetches the matching records from DataStore, maps them to
 * Selection rows and sets the add button from the widget's limits. Row taps and the add button are
 * forwarded to the FormEventListener. A delete goes through a confirmation dialog, which removes
 * the record from the store, from the widget value and from the saved draft-id map in
 * SharedPreferences, then reloads the list. The records list, formDefinition and draftDevicesByKey
 * are shared by these paths, so loadRecords and loadForm must run before the empty view or the
 * click handlers read them.
 */
package app.form.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.db2.DataStore;
import app.listener.OnItemClickListener;
import app.form.ChildFormWidget;
import app.form.ElementText;
import app.form.TextFieldWidget;
import app.form.Widget;
import app.input.Selection;
import com.google.gson.Gson;
import app.mapper.PlaceItemMapper;
import app.model.FormField;
import app.model.FormRecord;
import app.ui2.ChildRecordAdapter;
import app.util.AnswerMerger;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.ErrorDialogs;
import app.util.WidgetFactory;
import app.validation.ElementInfo;
import ui.list.FormEventListener;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.custom.AxListWithEmptyView;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChildRecordHolder extends WidgetViewHolder implements Recyclable {

    private AxListWithEmptyView childRecordList;
    private ChildRecordAdapter adapter;
    private TextView addButton;
    private TextView childCountText;
    private TextView valueText;
    private FormEventListener listener;
    FormField formDefinition;
    /**
     * Row data for the adapter. loadRecords clears and refills it in place, and the click and
     * delete handlers index it by adapter position.
     */
    List<Selection> records = new ArrayList<>();
    private PlaceItemMapper converter = new PlaceItemMapper();
    private int pendingIndex = 0;
    private boolean pendingFlag = true;
    /**
     * Adapter position to scroll to at the end of bind, where -1 means none. loadRecords sets it
     * from the validation result in edit mode.
     */
    private int selectedPosition = -1;

    /**
     * Maps a widget title to the record ids highlighted in the list. It mirrors the JSON stored
     * under "savedDraftDevices" and is replaced whole each time that JSON is read.
     */
    HashMap<String, ArrayList<String>> draftDevicesByKey = new HashMap<>();

    public ChildRecordHolder(View itemView, boolean isEditable) {
        super(itemView, isEditable);
        this.statusIcon = itemView.findViewById(com.zalretix.digitalclipboard.R.id.mandatoryIcon);
        this.valueText = itemView.findViewById(com.zalretix.digitalclipboard.R.id.textValueWidgetValue);
        this.childRecordList = itemView.findViewById(com.zalretix.digitalclipboard.R.id.rvChildRecordList);
        adapter = new ChildRecordAdapter(records);
        childRecordList.setLayoutManager(new LinearLayoutManager(itemView.getContext()));
        childRecordList.setAdapter(adapter);
        addButton = itemView.findViewById(com.zalretix.digitalclipboard.R.id.btnAddChildRecord);
        // When AppUtils.isEnabled() is true, the prompt text is enlarged to 22sp.
        if (AppUtils.isEnabled()) {
            promptView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        }
        childCountText = itemView.findViewById(com.zalretix.digitalclipboard.R.id.tvChildCount);
    }

    /**
     * Looks up the child form's definition by the widget's child-form value. formDefinition feeds
     * the empty-view title, the delete dialog and both listener callbacks. Each DataStore in this
     * class is opened with useHelper and released with reset.
     */
    private void loadForm(ChildFormWidget widget) {
        DataStore store = new DataStore(Axonator.getContext());
        store.useHelper();
        formDefinition = store.findTaskByValue(widget.getChildForm());
        store.reset();
    }

    /**
     * Reads the widget value as a JSON array of id strings. A value that does not parse yields an
     * empty list after the exception is printed.
     */
    private List<String> parseStringArray(ChildFormWidget widget) {
        List<String> data = new ArrayList<>();
        try {
            JSONArray ids = new JSONArray(widget.getValue());
            for (int i = 0; i < ids.length(); i++) {
                data.add(ids.getString(i));
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return data;
    }

    /**
     * Collects the "id" of each object in the value's JSON array and skips objects without one, so
     * [{"id":"a"},{"x":1}] gives ["a"]. An unparseable value gives an empty list.
     */
    private List<String> parseIdsFromObjects(ChildFormWidget widget) {
        List<String> data = new ArrayList<>();
        try {
            JSONArray ids = new JSONArray(widget.getValue());
            for (int i = 0; i < ids.length(); i++) {
                JSONObject r = (JSONObject) ids.get(i);
                if (r.has("id")) {
                    data.add(r.optString("id"));
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return data;
    }


    /**
     * Replaces draftDevicesByKey with the map stored in the "kept_prefs" preferences, then passes
     * the list under this widget's title to the adapter as highlighted ids; that list is null when
     * the title has no entry. With nothing stored, the current map is kept. Any failure, including
     * a widget that is not a ChildFormWidget, is printed and ignored.
     */
    private void loadSavedDraftDevices(Context context, Widget widget) {
        try {
            String fkeyId = ((ChildFormWidget) widget).getTitle();
            SharedPreferences preferences = context.getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
            String json = preferences.getString("savedDraftDevices", null);
            if (json != null) {
                Gson mapper = new Gson();
                // The anonymous TypeToken subclass keeps the generic map type, so Gson builds a
                // map of string lists rather than a raw map.
                Type type = new TypeToken<HashMap<String, ArrayList<String>>>() {
                }.getType();
                draftDevicesByKey = (HashMap<String, ArrayList<String>>) mapper.fromJson(json, type);

                // Update adapter with the saved ids stored under this widget's key
                if (adapter != null) {
                    ArrayList<String> list = draftDevicesByKey.get(fkeyId);
                    adapter.setHighlightedIds(list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A minimum or maximum of -1 means no limit. Traced case by case, the button ends up enabled
     * exactly when the maximum is -1 or the count is below it, and the minimum never changes the
     * outcome. With minimum 2 and maximum 5, counts 0 and 4 enable the button, while 5 and 6
     * disable it.
     */
    private void updateAddButtonState(ChildFormWidget widget, int records) {
        int minValue = widget.getMinimum();
        int maxValue = widget.getMaximum();
        if (minValue == -1 || maxValue == -1) {
            if (minValue != -1 && records < minValue) {
                addButton.setEnabled(true);
            } else if (maxValue != -1 && records >= maxValue) {
                addButton.setEnabled(false);
            } else {
                addButton.setEnabled(true);
            }
        } else {
            if (records >= minValue && records <= maxValue) {
                if (records == maxValue) {
                    addButton.setEnabled(false);
                } else {
                    addButton.setEnabled(true);
                }
            } else {
                if (records <= maxValue && records != maxValue) {
                    addButton.setEnabled(true);
                } else {
                    addButton.setEnabled(false);
                }
            }
        }
    }

    /**
     * Widgets with a blank type or the default type keep the button as it is. A subgroup size of
     * -1 disables adding. With a size of 4, 4 records disable the button and 3 leave it as the
     * minimum/maximum check set it.
     */
    private void updateAddButtonForLimit(ChildFormWidget widget, int records) {
        if (AppUtils2.isBlank(widget.getWidgetType()) || widget.getWidgetType().equals(ChildFormWidget.DEFAULT_WIDGET_TYPE)) {
            return;
        }
        if (widget.getSubgroupSize() == -1 || records >= widget.getSubgroupSize()) {
            addButton.setEnabled(false);
        }
    }

    /**
     * Decides the id format from the first element only. It returns true when that element is not
     * a JSONObject, when the array is empty, or when the value does not parse as a JSON array, so
     * empty and unparseable values both take the string-id path.
     */
    private boolean isPlainStringList(ChildFormWidget widget) {
        try {
            JSONArray array = new JSONArray(widget.getValue());
            if (array.length() > 0) {
                return !(array.get(0) instanceof JSONObject);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    /**
     * Rebuilds the rows from the widget value. String ids are matched with findItemsByList, and
     * object ids with findItemsByNames. Both branches then treat the rows alike, and the prompt,
     * adapter and add button are refreshed from the resulting count.
     */
    final void loadRecords(ChildFormWidget widget, Context context) {
        List<String> savedIds = new ArrayList<>();
        // Runs first so the highlighted ids reach the adapter before it is notified below.
        // removeSavedDraftDevice also works on the map loaded here.
        loadSavedDraftDevices(context, widget);
        List<Selection> items = new ArrayList<>();
        if (isPlainStringList(widget)) {
            DataStore store = new DataStore(context);
            store.useHelper();
            List<String> ids = parseStringArray(widget);
            List<FormRecord> list = store.findItemsByList(widget.getChildForm(), ids);
            store.reset();
            items = converter.mapAll(list);
            records.clear();
            // In edit mode, in this branch and the one below, rows are reordered to the id order
            // and given measurement handlers. A validation result whose kind is not 1 supplies the
            // row to select through its width field, so width 2 selects the third row and bind
            // later scrolls to it.
            if (editable) {
                orderByIds(items, ids);
                records.addAll(items);
                ElementInfo result = widget.getValidationResult();
                if (result != null && result.kind != 1) {
                    int pendingIndex = result.width;
                    adapter.setSelectedPosition(pendingIndex);
                    this.selectedPosition = pendingIndex;
                } else {
                    adapter.setSelectedPosition(-1);
                    this.selectedPosition = -1;
                }
            } else {
                // Read-only rows keep the store's order, get no delete listener and are each set
                // enabled.
                adapter.setDeleteListener(null);
                for (Selection item : items) {
                    item.setEnabled(true);
                    records.add(item);
                }
            }
        } else {
            DataStore store = new DataStore(context);
            store.useHelper();
            List<String> ids = parseIdsFromObjects(widget);
            // Edit mode looks up DRAFT records and read-only mode looks up SAVED ones.
            String kind = "SAVED";
            if (editable) {
                kind = "DRAFT";
            }
            List<FormRecord> list = store.findItemsByNames(widget.getChildForm(), kind, ids);
            store.reset();
            items = converter.mapAll(list);
            records.clear();
            if (editable) {
                orderByIds(items, ids);
                records.addAll(items);
                ElementInfo result = widget.getValidationResult();
                if (result != null && result.kind != 1) {
                    int pendingIndex = result.width;
                    adapter.setSelectedPosition(pendingIndex);
                    this.selectedPosition = pendingIndex;
                } else {
                    adapter.setSelectedPosition(-1);
                    this.selectedPosition = -1;
                }
            } else {
                adapter.setDeleteListener(null);
                for (Selection item : items) {
                    item.setEnabled(true);
                    records.add(item);
                }
            }
        }
        if (items != null) {
            if (items.size() > 0) {
                // The count is appended to the prompt, so a prompt "Pumps" with three rows reads
                // "Pumps: 3". childCountText gets the same count but stays hidden.
                promptView.setText(widget.getPrompt() + ": " + String.valueOf(items.size()));
                childCountText.setVisibility(View.GONE);
                childCountText.setText("Count: " + String.valueOf(items.size()));
            } else {
                promptView.setText(widget.getPrompt());
                childCountText.setVisibility(View.GONE);
            }
        } else {
            promptView.setText(widget.getPrompt());
            childCountText.setVisibility(View.GONE);
        }
        // Comes after records is refilled, because the list was changed in place rather than
        // replaced.
        adapter.notifyDataSetChanged();
        // The minimum/maximum state is set first; the subgroup limit can then only disable it.
        updateAddButtonState(widget, items.size());
        updateAddButtonForLimit(widget, items.size());
    }

    /**
     * Removes a saved draft device ID from SharedPreferences under the widget's key.
     *
     * @param context   A valid context.
     * @param deviceId  The device ID string to remove.
     * @param widget    The widget whose key holds the saved IDs.
     */
    final void removeSavedDraftDevice(Context context, String deviceId, Widget widget) {
        // Removes the first occurrence of deviceId from the list under the widget's title. It then
        // writes the whole in-memory map back as JSON, even when that title has no list, so the
        // stored value becomes the map as last read by loadSavedDraftDevices. apply saves
        // asynchronously.
        try {
            String currentKey = ((ChildFormWidget) widget).getTitle();
            SharedPreferences preferences = context.getSharedPreferences("kept_prefs", Context.MODE_PRIVATE);
            ArrayList<String> list = draftDevicesByKey.get(currentKey);
            if (list != null) {
                list.remove(deviceId);
                draftDevicesByKey.put(currentKey, list);
            }
            Gson mapper = new Gson();
            String updatedJson = mapper.toJson(draftDevicesByKey);
            preferences.edit().putString("savedDraftDevices", updatedJson).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rewrites the widget value without any entry whose id matches; for objects that is the "id"
     * field, and for plain strings it is the string itself. Removing "b" from ["a","b","b"] leaves
     * ["a"]. A value that is not a JSON array becomes an empty array, and a blank id changes
     * nothing. The selection listener is told afterwards.
     */
    final void removeRecordId(String id, Widget widget) {
        if (AppUtils2.isBlank(id)) {
            return;
        }
        try {
            JSONArray objects;
            if (AppUtils2.isJsonArray(widget.getValue())) {
                objects = new JSONArray(widget.getValue());
            } else {
                objects = new JSONArray();
            }
            JSONArray objL = new JSONArray();
            for (int i = 0; i < objects.length(); i++) {
                Object entry = objects.opt(i);
                // For an object without "id", optString returns an empty string, so that entry is
                // kept.
                String entryId = entry instanceof JSONObject ? ((JSONObject) entry).optString("id") : objects.optString(i);
                if (!entryId.equals(id)) {
                    objL.put(entry instanceof JSONObject ? entry : objects.optString(i));
                }
            }
            widget.setValue(objL.toString());
            notifyListener();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reports a value change through the inherited selectionListener, if one is set, using this
     * holder's adapter position.
     */
    private void notifyListener() {
        if (selectionListener != null) {
            selectionListener.onItemSelected(getPosition());
        }
    }

    /**
     * Rebuilds items in the order of ids, taking for each id the first item whose title equals it.
     * Items whose title matches no id are dropped, and a repeated id repeats its item: ids [b, a]
     * with items [a, b, c] give [b, a]. Measurement handlers are attached to the kept items before
     * they are put back.
     */
    private void orderByIds(List<Selection> items, List<String> ids) {
        List<Selection> buffer = new ArrayList<>();
        if (ids != null && items != null) {
            for (String id : ids) {
                for (Selection selection : items) {
                    if (selection.getTitle().equals(id)) {
                        buffer.add(selection);
                        break;
                    }
                }
            }
        }
        items.clear();
        attachMeasurementValues(buffer);
        items.addAll(buffer);
    }

    // Sum of the heights of the first rows, at most three
    private int computeListHeight() {
        // Called only from adjustListHeight when there are more than three items. The sum caps the
        // list at the height of its first three attached rows, and the remaining rows scroll
        // inside it.
        int value = 0;
        for (int i = 0; i < (childRecordList.getRecyclerView().getLayoutManager().getChildCount() < 3 ? childRecordList.getRecyclerView().getChildCount() : 3); i++) {
            value += childRecordList.getRecyclerView().getLayoutManager().getChildAt(i).getHeight();
        }
        return value;
    }

    /**
     * A validation result of kind 0 shows its name as the error text and styles the empty-view
     * title with the flag set to true. Any other result, or null, hides the error text.
     * formDefinition must already be loaded, since its field name forms the title, such as "No
     * Pumps records added".
     */
    final void updateEmptyView(ElementInfo info) {
        if (validationView != null) {
            if (info != null && info.kind == 0) {
                validationView.setText(info.name);
                validationView.setVisibility(View.VISIBLE);
                childRecordList.getEmptyView().setTitleStyle("No " + formDefinition.getFieldName() + " records added", true);
            } else {
                childRecordList.getEmptyView().setTitleStyle("No " + formDefinition.getFieldName() + " records added", false);
                validationView.setVisibility(View.GONE);
            }
        } else {
            childRecordList.getEmptyView().setTitleStyle("No " + formDefinition.getFieldName() + " records added", false);
        }
    }

    /**
     * For each row, finds the form by the row's form id and merges its field format with the row's
     * stored answers. The row's handler becomes the validation of the first prompt or label widget
     * whose prompt_type is MeasurementPrompt. Rows without such a widget keep their handler, and a
     * JSON error stops only that row's scan.
     */
    private void attachMeasurementValues(List<Selection> selectionList) {
        DataStore store = new DataStore(Axonator.getContext());
        store.useHelper();
        FormField form = null;
        for (Selection selection : selectionList) {
            form = store.findTaskByValue(selection.getSource().getFormId());
            JSONArray array = AnswerMerger.mergeAnswerValues(form.getFieldFormat(), selection.getSource().getFieldsJson());
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    if (object.optString("type").equals("prompt-widget") || object.optString("type").equals("label-widget")) {
                        if (object.optString("prompt_type").equals("MeasurementPrompt")) {
                            TextFieldWidget widget = (TextFieldWidget) WidgetFactory.createWidget(object);
                            selection.setHandler(widget.validate());
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        store.reset();
    }

    @Override
    public void bind(Widget widget) {
        super.bind(widget);
        // Read-only holders hide the add button and put the adapter in read-only mode.
        if (!editable) {
            addButton.setVisibility(View.GONE);
            adapter.setEditable(false);
        } else {
            addButton.setVisibility(View.VISIBLE);
            adapter.setEditable(true);
        }

        // Removing the listener first stops repeated binds from stacking duplicate touch listeners
        // on the same RecyclerView.
        childRecordList.getRecyclerView().removeOnItemTouchListener(touchListener);
        childRecordList.getRecyclerView().addOnItemTouchListener(touchListener);
        boolean valueEmpty = widget.isValueEmpty();
        setStatusIcon(widget.isRequired(), valueEmpty);
        setTextWithColor(widget.getValueOrDefault(editable), valueEmpty, ElementText.resolveLabel(Axonator.getContext(), widget),
                ElementText.resolveHint(Axonator.getContext(), widget), valueText);
        ChildFormWidget formWidget = (ChildFormWidget) widget;
        // loadRecords runs before loadForm, and both run before updateEmptyView, which reads
        // formDefinition.
        loadRecords(formWidget, Axonator.getContext());
        loadForm(formWidget);
        addButton.setText("Add");
        childRecordList.getEmptyView().showDescriptionOnly(com.zalretix.digitalclipboard.R.string.empty_screen_my_tasks_description, null);
        updateEmptyView(widget.getValidationResult());
        childRecordList.getEmptyView().getFabButton().hide();
        // A row tap forwards the tapped Selection, the form definition, this holder's position and
        // the row index. Rows whose save state is TEMP_CHILD_RECORD ignore taps.
        adapter.setItemListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                Selection selection = records.get(position);
                if ("TEMP_CHILD_RECORD".equals(selection.getSource().getSaveState())) {
                    return;
                }
                if (listener != null) {
                    listener.onWidgetChanged(selection, formDefinition, getPosition(), position);
                }
            }
        });
        adapter.setDeleteListener(new DeleteListener(this, widget));
        // The add button re-reads the child form definition on each click, then passes it and the
        // current row count to the listener.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    loadForm(((ChildFormWidget) widget));
                    listener.onWidgetSelected(formDefinition, getPosition(), adapter.getItemCount());
                }
            }
        });
        // The height is set after the rows are loaded; the adjustment itself is posted to run
        // later.
        adjustListHeight();
        // A row chosen from the validation result takes priority. Otherwise, when the layout count
        // is 0 or more and there are more rows than that, the list scrolls to that index, so a
        // count of 3 with 5 rows scrolls to the fourth row.
        if (selectedPosition > -1) {
            childRecordList.getRecyclerView().scrollToPosition(selectedPosition);
        } else if (widget.getLayout() != null && widget.getLayout().getCount() > -1 && adapter.getItemCount() > widget.getLayout().getCount()) {
            childRecordList.getRecyclerView().scrollToPosition(widget.getLayout().getCount());
        }
    }

    /**
     * Takes no focus itself; it reports a click to actionListener with this holder's view type and
     * position.
     */
    @Override
    public void requestFocus() {
        if (actionListener != null) {
            actionListener.onWidgetClicked(getItemViewType(), getPosition(), null, null);
        }
    }

    /**
     * Posted so it runs later on the UI thread rather than during bind, so computeListHeight can
     * read the heights of attached rows. More than three items fix the height to the first three
     * rows, and three or fewer let the list wrap its content.
     */
    final void adjustListHeight() {
        childRecordList.post(new Runnable() {
            @Override
            public void run() {
                if (childRecordList.getRecyclerView().getAdapter().getItemCount() > 3) {
                    ViewGroup.LayoutParams layoutParams = childRecordList.getRecyclerView().getLayoutParams();
                    layoutParams.height = computeListHeight();
                    childRecordList.getRecyclerView().setLayoutParams(layoutParams);
                } else {
                    ViewGroup.LayoutParams layoutParams = childRecordList.getRecyclerView().getLayoutParams();
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    childRecordList.getRecyclerView().setLayoutParams(layoutParams);
                }
            }
        });
    }

    /**
     * Keeps the holder and the widget, so the dialog callback can reach both after bind returns.
     */
    class DeleteListener implements ChildRecordAdapter.OnDeleteListener {

        final ChildRecordHolder holder;
        final Widget widget;
        DeleteListener(ChildRecordHolder holder, Widget widget) {
            this.holder = holder;
            this.widget = widget;
        }

        /**
         * Builds the dialog name from the child form's field name, plus the row's form type when
         * that is not blank, such as "Pumps: Inspection". Nothing is deleted until the dialog
         * calls back.
         */
        @Override
        public void onDeleteClick(int index) {
            Selection item = holder.records.get(index);
            DialogInterface.OnClickListener listener = new ConfirmDeleteListener(this, item, index);
            String entityName = holder.formDefinition.getFieldName();
            if (!AppUtils2.isBlank(item.getSource().getFormType())) {
                entityName += ": " + item.getSource().getFormType();
            }
            ErrorDialogs.showConfirmDialog(Axonator.getContext(), listener, entityName);
        }

        class ConfirmDeleteListener implements DialogInterface.OnClickListener {

            final Selection selection;
            final int position;
            final DeleteListener deleteListener;

            ConfirmDeleteListener(DeleteListener deleteListener, Selection selection, int position) {
                this.deleteListener = deleteListener;
                this.selection = selection;
                this.position = position;
            }

            /**
             * Deletes in a set order. The store record goes first. The id then leaves the widget
             * value, which validate and the empty view read next. The draft-id entry is dropped,
             * and loadRecords finally rebuilds the rows from the updated value. The button index i
             * is not checked here.
             */
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DataStore store = new DataStore(Axonator.getContext());
                store.useHelper();
                store.deleteItem(selection.getTitle());
                store.reset();
                deleteListener.holder.removeRecordId(selection.getTitle(), deleteListener.widget);
                // This removal by the captured position is superseded when loadRecords below
                // clears and refills records.
                deleteListener.holder.records.remove(position);
                (deleteListener.widget).validate();
                deleteListener.holder.setStatusIcon(deleteListener.widget.isRequired(), deleteListener.widget.isValueEmpty());
                deleteListener.holder.updateEmptyView(deleteListener.widget.getValidationResult());
                deleteListener.holder.adjustListHeight();
                deleteListener.holder.removeSavedDraftDevice(Axonator.getContext(), selection.getTitle(), deleteListener.widget);
                deleteListener.holder.loadRecords((ChildFormWidget) deleteListener.widget, Axonator.getContext());
            }
        }
    }

    public void setListener(FormEventListener listener) {
        this.listener = listener;
    }

    /**
     * Consumes no touch, since it always returns false. On a move, it asks the list's parent not
     * to intercept, so the nested list can scroll inside a scrolling parent.
     */
    RecyclerView.OnItemTouchListener touchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
            }
            return false;
        }
        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    };



}
