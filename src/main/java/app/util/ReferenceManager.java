package app.util;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.zalretix.Acts.ActAdhocTask;
import com.zalretix.Acts.ActForm;
import com.zalretix.Acts.ActTraverseWidgets;
import com.zalretix.Acts.OcrActivity;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.Widgets.WidgetListManager.WidgetListManagerImp;
import com.zalretix.bluetooth.DeviceListActivity;

import java.util.List;

import app.db2.DataStore;
import app.form.ComputedValueWidget;
import app.form.StaticMediaWidget;
import app.form.Widget;
import app.input.Record;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;

/**
 * Opens the screens a form list or a form leads to, with the extras those screens read:
 * <ul>
 * <li>ActForm: "com.axonator.extras.FORM_ID" (double), "IS_DRAFT", "ASSET_FORM_OBJECT" (the
 * record of a draft), "com.axonator.ARG_MODIFY" (editable), the intent action (e.g.
 * ACTION_ADD_REFERENCE_RECORD) and "com.axonator.extras.ASSET_ASSET_LOCATION" (LatLng). Result
 * under {@link #REQUEST_OPEN_FORM}, or 124 (new reference record) / 125 (edited reference
 * record).</li>
 * <li>ActAdhocTask (a saved record and the actions it offers): "com.axonator.extras.ACTION_FORM_ID"
 * (long), "com.axonator.extras.AFO_ID" (the record's unique id),
 * "com.axonator.extras.IS_AFO_LATEST".</li>
 * <li>ActTraverseWidgets (one widget of the form at a time; the widget list goes through
 * {@link ActionRegistry}): "com.axonator.extras.ITEM_TYPE", "com.axonator.extras.POSITION",
 * "ACTION", "com.axonator.extras.isDraft", "com.axonator.extras.FORM_ID",
 * "com.axonator.extras.CURRENT_AFO_ID", "com.axonator.extras.FORM_NAME",
 * "com.axonator.extras.ALLOW_INLINE_EDITING", "com.axonator.extras.SHOW_VALIDATIONS"; result
 * under 2.</li>
 * <li>OcrActivity: "com.axonator.extras.POSITION"; result under 201.</li>
 * <li>DeviceListActivity (torque wrench): "com.axonator.extras.POSITION",
 * "com.axonator.extras.SIZE"; result under 301.</li>
 * </ul>
 */
public class ReferenceManager {

    public static final String ACTION_ADD_REFERENCE_RECORD = "com.axonator.ACTION_ADD_REFERENCE_RECORD";
    public static final int REQUEST_OPEN_FORM = 1001;
    public static final int REQUEST_ADD_REFERENCE = 124;
    public static final int REQUEST_EDIT_REFERENCE = 125;
    public static final int REQUEST_TRAVERSE = 2;
    public static final int REQUEST_OCR = 201;
    public static final int REQUEST_CONNECT_DEVICE = 301;

    private static ReferenceManager instance;

    private ReferenceManager() {
    }

    public static synchronized ReferenceManager getInstance() {
        if (instance == null) {
            instance = new ReferenceManager();
        }
        return instance;
    }

    /**
     * True when index is inside the list and the widget there takes no input (a group header, a
     * computed value, static media, or a widget shown read-only), so focus or auto-open moves on.
     */
    public static boolean isIncompleteAt(int index, List<? extends Widget> widgets) {
        if (widgets == null || index < 0 || index >= widgets.size()) {
            return false;
        }
        Widget widget = widgets.get(index);
        return widget == null
                || "groupheader-widget".equals(widget.getType())
                || widget instanceof ComputedValueWidget
                || widget instanceof StaticMediaWidget
                || !widget.isEditable();
    }

    /** Starts a new record of the workflow's form. */
    public void openTask(Activity activity, FormSummary app, FormField workflow) {
        Intent intent = new Intent(activity, ActForm.class);
        intent.putExtra("com.axonator.extras.FORM_ID", (double) workflow.getFieldId());
        intent.putExtra("IS_DRAFT", false);
        intent.putExtra("com.axonator.ARG_MODIFY", true);
        activity.startActivityForResult(intent, REQUEST_OPEN_FORM);
    }

    /** Shows a saved record with the actions (tracking forms) that can be started on it. */
    public void openTask(Activity activity, Record record) {
        Intent intent = new Intent(activity, ActAdhocTask.class);
        intent.putExtra("com.axonator.extras.ACTION_FORM_ID", record.getDuration());
        intent.putExtra("com.axonator.extras.AFO_ID", record.getKey());
        intent.putExtra("com.axonator.extras.IS_AFO_LATEST", true);
        intent.putExtra("com.axonator.ARG_MODIFY", false);
        activity.startActivityForResult(intent, REQUEST_OPEN_FORM);
    }

    /** Opens a draft record for editing; nothing happens when no record has this saved id. */
    public void openDraft(Activity activity, long savedId) {
        FormRecord record = findRecord(savedId);
        if (record == null) return;
        activity.startActivityForResult(formIntent(activity, record, true), REQUEST_OPEN_FORM);
    }

    /**
     * Shows a submitted (done) record read-only; nothing happens when no record has this saved
     * id.
     */
    public void openDoneTask(Activity activity, double savedId) {
        FormRecord record = findRecord((long) savedId);
        if (record == null) return;
        activity.startActivityForResult(formIntent(activity, record, false), REQUEST_OPEN_FORM);
    }

    /**
     * Opens a reference record from a reference list: a draft for editing, a saved one for
     * viewing. The updated record comes back under 125.
     */
    public void open(Fragment fragment, long savedId, boolean isDraft) {
        FormRecord record = findRecord(savedId);
        if (record == null) return;
        Intent intent = formIntent(fragment.requireContext(), record, isDraft);
        intent.setAction(ACTION_ADD_REFERENCE_RECORD);
        fragment.startActivityForResult(intent, REQUEST_EDIT_REFERENCE);
    }

    /**
     * Starts a new record of the reference form, placed at location when one is given. The new
     * record comes back under 124.
     */
    public void addNew(Fragment fragment, LatLng location, int referenceFormId) {
        Intent intent = new Intent(fragment.requireContext(), ActForm.class);
        intent.setAction(ACTION_ADD_REFERENCE_RECORD);
        intent.putExtra("com.axonator.extras.FORM_ID", (double) referenceFormId);
        intent.putExtra("IS_DRAFT", false);
        intent.putExtra("com.axonator.ARG_MODIFY", true);
        if (location != null) {
            intent.putExtra("com.axonator.extras.ASSET_ASSET_LOCATION", location);
        }
        fragment.startActivityForResult(intent, REQUEST_ADD_REFERENCE);
    }

    /**
     * Opens the widget at position on the traversal screen. The widget list is handed over through
     * ActionRegistry and read back from there when the result (request 2) arrives.
     */
    public void openWidget(Activity activity, WidgetListManagerImp manager, int itemType, int position,
                           String actionMode, String formName, boolean isDraft, int formId, long recordId,
                           boolean showValidations, String action, boolean inlineEditing) {
        ActionRegistry.getInstance().setWidgetListManager(manager);
        Intent intent = new Intent(activity, ActTraverseWidgets.class);
        intent.putExtra("com.axonator.extras.ITEM_TYPE", itemType);
        intent.putExtra("com.axonator.extras.POSITION", position);
        intent.putExtra("ACTION", action != null ? action : actionMode);
        intent.putExtra("com.axonator.extras.isDraft", isDraft);
        intent.putExtra("com.axonator.extras.FORM_ID", formId);
        intent.putExtra("com.axonator.extras.CURRENT_AFO_ID", recordId);
        intent.putExtra("com.axonator.extras.FORM_NAME", formName);
        intent.putExtra("com.axonator.extras.ALLOW_INLINE_EDITING", inlineEditing);
        intent.putExtra("com.axonator.extras.SHOW_VALIDATIONS", showValidations);
        activity.startActivityForResult(intent, REQUEST_TRAVERSE);
    }

    /** Scans text for the widget at position; the text comes back under 201 as "resultString". */
    public void startOcr(Activity activity, int position) {
        Intent intent = new Intent(activity, OcrActivity.class);
        intent.putExtra("com.axonator.extras.POSITION", position);
        activity.startActivityForResult(intent, REQUEST_OCR);
    }

    /**
     * Picks the torque wrench of the given size for the widget at position; the device comes back
     * under 301.
     */
    public void startConnection(Activity activity, int position, String wrenchSize) {
        Intent intent = new Intent(activity, DeviceListActivity.class);
        intent.putExtra("com.axonator.extras.POSITION", position);
        intent.putExtra("com.axonator.extras.SIZE", wrenchSize);
        activity.startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
    }

    private static Intent formIntent(android.content.Context context, FormRecord record, boolean editable) {
        Intent intent = new Intent(context, ActForm.class);
        intent.putExtra("com.axonator.extras.FORM_ID", (double) record.getFormId());
        intent.putExtra("IS_DRAFT", true);
        intent.putExtra("ASSET_FORM_OBJECT", record);
        intent.putExtra("com.axonator.ARG_MODIFY", editable);
        return intent;
    }

    private static FormRecord findRecord(long savedId) {
        DataStore store = new DataStore(Axonator.getContext());
        store.useHelper();
        FormRecord record = store.findItem(savedId);
        store.reset();
        return record;
    }
}
