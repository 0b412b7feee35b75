/*
 * Saves form records in the draft state and updates the related task through DataStore.
 * saveDraftState first calls buildDraftRecord, which loads the record for the task's form key,
 * fills it from the live widgets and saves it, then calls updateDraftStatus to mark the task. Each
 * method that queries DataStore brackets those calls between useHelper() and reset().
 */
package app.util;

import android.content.Context;

import app.db2.DataStore;
import app.model.FormField;
import app.model.FormRecord;
import app.model.TaskItem;
import app.widget3.WidgetContainer;
import app.form.GpsWidget;
import app.form.Widget;

import java.lang.ref.WeakReference;

public class DraftStore {

    /**
     * Saves the record as a draft and returns its id.
     */
    public static long saveDraftRecord(Context context, FormRecord record,
            boolean isEdit, long existingId, boolean shouldSave) {
        // With saving off nothing is touched and the caller's id comes back unchanged.
        if (!shouldSave) {
            return existingId;
        }
        long savedId = existingId;
        DataStore db = new DataStore(context);
        if (isEdit) {
            // Zero means no stored id yet, so the record keeps its own.
            if (existingId != 0) {
                record.setSavedId(existingId);
            }
            record.setSaveState("DRAFT");
            record.saveSelf(context);
        } else {
            record.setSaveState("DRAFT");
            // A new record is saved with its children through saveTree, whose result becomes the
            // returned id; the edit path returns existingId.
            savedId = record.saveTree(context);
            db.useHelper();
            db.countByProfile(record.getFormId());
            db.getLastIndex(db.findTaskByValue(record.getFormId()).getFormAppId());
            db.reset();
        }
        return savedId;
    }

    /**
     * Builds and saves the draft record, then marks the task as a draft.
     */
    public static void saveDraftState(Context context, TaskItem task,
            WeakReference<WidgetContainer> container, FormField tableView,
            String elapsedTime, boolean includeRecord) {
        // includeRecord decides whether widget values are read and the record saved; the snapshot
        // JSON is never written on this path.
        FormRecord record = buildDraftRecord(task, container, tableView, context, includeRecord, false);
        updateDraftStatus(context, task, "DRAFT");
    }

    /**
     * Builds a draft record payload from current widgets.
     */
    public static FormRecord buildDraftRecord(TaskItem taskItem,
            WeakReference<WidgetContainer> container,
            FormField fieldItem, Context context, boolean includeData,
            boolean includeSnapshot) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        FormRecord record = dataStore.findItemByName(taskItem.getFormKey());
        dataStore.reset();
        // Without data the record is returned as loaded and is not saved.
        if (!includeData) {
            return record;
        }
        double longitude = 0.0;
        double latitude = 0.0;
        String statusValue = null;
        String idValue = null;
        // One try covers every lookup. A failure, such as a cleared container reference, stops the
        // remaining lookups, and the record is returned as found without being saved.
        try {
            // Each field id names a widget in the container's identifier map: the getLastValueText
            // widget supplies the form type, the getLastValueStatus widget the form status, and
            // the getLastValueDate widget must be a GpsWidget to supply coordinates, which
            // otherwise stay 0.0.
            if (fieldItem.getLastValueText() != null) {
                Widget widgetById = container.get().getWidgetIdentifierMap().get(fieldItem.getLastValueText());
                if (widgetById != null) {
                    statusValue = widgetById.getValue();
                }
            }
            if (fieldItem.getLastValueStatus() != null) {
                Widget widgetById = container.get().getWidgetIdentifierMap().get(fieldItem.getLastValueStatus());
                if (widgetById != null) {
                    idValue = widgetById.getValue();
                }
            }
            if (fieldItem.getLastValueDate() != null) {
                Widget widgetById = container.get().getWidgetIdentifierMap().get(fieldItem.getLastValueDate());
                if (widgetById instanceof GpsWidget) {
                    longitude = ((GpsWidget) widgetById).getLocation().getLongitude();
                    latitude = ((GpsWidget) widgetById).getLocation().getLatitude();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return record;
        }
        record.setUniqueId(taskItem.getFormKey());
        record.setFormType(statusValue);
        record.setFormStatus(idValue);
        record.setFormId(fieldItem.getFieldId());
        if (includeSnapshot) {
            // The alias refers to the same record, so the widget JSON is saved with it below.
            FormRecord snapshotRecord = record;
            snapshotRecord.setFieldsJson(WidgetJsonBuilder.toWidgetJson(container.get().getWidgetArrayList(), "").toString());
        }
        record.setLongitude(longitude);
        record.setLatitude(latitude);
        record.setPicture(fieldItem.getFieldIdentifier());
        record.saveSelf(context);
        return record;
    }

    /**
     * Updates a task draft status in the data store.
     */
    public static void updateDraftStatus(Context context, TaskItem taskItem,
            String status) {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        dataStore.updateTaskName(taskItem, status);
        dataStore.removeRecord(taskItem.getLocalId(), status);
        dataStore.reset();
    }
}
