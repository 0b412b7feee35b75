/*
 * Prepares for and cleans up after data sync: gathers attachment paths and ids from the JSON
 * records sent to the server, then deletes or keeps local records, tasks and files. Merge records
 * are deleted or marked SAVED according to each form's DataSyncSettings, and rejected or removed
 * transactions are torn down through removeTaskAndFiles. Files named in the upload list are
 * deleted from storage and from the download list. Each cleanup path opens a DataStore with
 * useHelper, resets it when done, and frees the shared form object cache last. A
 * confirm-then-clear flow for one app's data ends with a local badge-update broadcast.
 */
package app.sync;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.download.DownloadHelper;
import app.forms.CacheProvider;
import app.jobs.ElementState;
import app.logging.Logger;
import app.model.DataSyncSettings;
import app.model.FormRecord;
import app.model.FormSummary;
import app.model.Notification;
import app.model.TaskItem;
import app.model.WorkOrder;
import app.notifications.BaseNotification;
import app.db2.DataStore;
import app.util.AppUtils;
import app.util.AppUtils2;
import app.util.AttachmentMap;
import app.util.ToastHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncHelper {


    /**
     * Shows a non-cancelable progress dialog while it deletes the app's task group; countItems
     * runs with the clear-data notification type only if deletion reports success. The
     * notification is cancelled and a toast shown once deletion returns, while any exception just
     * dismisses the dialog. Everything runs on the calling thread within this one call.
     */
    public static void clearAppData(final int appId, final Context context) {
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Clearing application data, please wait...");
        progressDialog.show();
        try {
            DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            boolean isOK = dataStore.deleteTaskGroup(appId);
            dataStore.reset();
            if (isOK) {
                dataStore.countItems(appId, Notification.NotificationType.NOTIFICATION_APP_CLEAR_DATA);
            }
            BaseNotification.cancelNotification(context, appId, "app_data_clear");
            // isShowing guards dismiss on both the success and the exception path.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            ToastHelper.showToast(context, context.getString(R.string.msg_app_data_cleared_successfully));
        } catch (Exception e) {
            e.printStackTrace();
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }




    /**
     * The listener given here runs onClearConfirmed, which clears the data and then broadcasts a
     * badge update; the second listener is null.
     */
    public static void confirmClearAppData(final int appId, final Context context) {
        AppUtils.showTwoButtonDialog(context, "Data clear warning",
                context.getString(R.string.msg_confirm_app_data_clear), R.string.dialog_label_yes, R.string.dialog_label_no, true,
                (dialog, which) -> onClearConfirmed(appId, context, dialog, which), null);
    }


    /**
     * Cleans up after a sync. Each merge record is deleted and dropped from the object cache
     * unless its form's settings turn deleteOnSync off; kept records are marked SAVED and their
     * widget files taken out of convertedFilePaths so they survive the deletion at the end.
     * Rejected transactions are removed and their attachment paths appended to the same list, so
     * convertedFilePaths is changed in place and must be modifiable.
     */
    public static void removeSyncedEntries(final List<String> mergeRecords,
                                           final List<String> rejectedRecords,
                                           final List<String> convertedFilePaths) {

        ElementState objectCache = CacheProvider.getFormObjectCache();

        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        final Collection<FormSummary> allForms = dataStore.getAllForms();

        final Map<Integer, DataSyncSettings> dataSyncSettingsMap = new HashMap<>();

        // Only forms with a non-blank getHam value get settings; records of other forms fall back
        // to deleting on sync.
        for (FormSummary form : allForms) {
            if (!AppUtils2.isBlank(form.getHam())) {
                DataSyncSettings dataSyncSettings = new DataSyncSettings(form.getHam());
                dataSyncSettingsMap.put(form.getId(), dataSyncSettings);
            }
        }


        // Form ids for all records come from one lookup. A record missing from idMap, or whose
        // form has no settings, keeps deleteOnSync true: record r1 of form 7 whose settings say
        // keep is marked SAVED, while r2 with no form id is deleted.
        Map<String, Integer> idMap = dataStore.getIdMap(mergeRecords);
        for (int i = 0; i < mergeRecords.size(); i++) {
            boolean deleteOnSync = true;
            Integer formId = idMap.get(mergeRecords.get(i));
            if (formId != null) {
                DataSyncSettings dataSyncSettings = dataSyncSettingsMap.get(formId);
                if (dataSyncSettings != null) {
                    deleteOnSync = dataSyncSettings.getDeleteOnSync();
                }
            }

            if (deleteOnSync) {
                dataStore.deleteItem(mergeRecords.get(i));

                objectCache.removeElement(mergeRecords.get(i));
            } else {
                // No null check here, so a record kept on sync must still be found by name in the
                // store.
                FormRecord form = dataStore.findItemByName(mergeRecords.get(i));
                form.setSaveState("SAVED");
                form.saveTree(Axonator.getContext());
                List<String> filePaths = new ArrayList<>();

                JSONArray formArray;

                // Unparseable field JSON falls back to an empty array, so none of that record's
                // files are protected from deletion.
                try {
                    formArray = new JSONArray(form.getFieldsJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                    formArray = new JSONArray();
                }

                DataSyncHelper.collectWidgetFilePaths(formArray, filePaths);

                // Taking these paths out keeps the files of retained records on disk when
                // deleteFiles runs below.
                convertedFilePaths.removeAll(filePaths);

            }
        }

        // Rejected records may be null; each found transaction adds its attachment paths to
        // convertedFilePaths.
        if (rejectedRecords != null) {
            for (String transactionId : rejectedRecords) {
                removeTaskAndFiles(transactionId, objectCache, dataStore, convertedFilePaths);
            }
        }

        // The store is reset before files are removed, since deleteFiles works only on storage and
        // the download list.
        dataStore.reset();

        // Removing Uploaded Files
        deleteFiles(convertedFilePaths);

        objectCache.free();
    }


    /**
     * Removes each id in turn, each with its own store and cache cycle; an array that fails
     * isJsonArrayValid does nothing, and a missing entry becomes an empty name passed to
     * removeTask.
     */
    public static void removeTasks(JSONArray deleteTransactionIDs) {
        if (AppUtils2.isJsonArrayValid(deleteTransactionIDs)) {
            for (int i = 0; i < deleteTransactionIDs.length(); i++) {
                String deleteTransactionId = deleteTransactionIDs.optString(i, "");
                removeTask(deleteTransactionId);
            }
        }
    }


    /**
     * Removes one transaction's records and deletes the attachments found for it, using a fresh
     * list so only that task's files are touched. A null name skips the removal but still resets
     * the store and frees the cache.
     */
    public static void removeTask(String transactionName) {
        ArrayList<String> convertedFilePaths = new ArrayList<>();
        ElementState objectCache = CacheProvider.getFormObjectCache();
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();

        if (transactionName != null) {
            removeTaskAndFiles(transactionName, objectCache, dataStore, convertedFilePaths);
            Logger.error("##SEARCH_API", "Task Deleted: " + transactionName);
        }

        dataStore.reset();
        // Removing Uploaded Files
        deleteFiles(convertedFilePaths);
        objectCache.free();
    }


    /**
     * Deletes only paths that contain ax_ or dm_ anywhere in the path, not just in the file name:
     * storage/ax_12.jpg is deleted, storage/photo.jpg is left alone. A failed delete is only
     * logged with whether the file still exists. The file name is then looked up in the download
     * list and a match, any id other than -1, is removed from it.
     */
    public static void deleteFiles(List<String> convertedFilePaths) {
        for (int i = 0; i < convertedFilePaths.size(); i++) {
            if (convertedFilePaths.get(i).contains("ax_") || convertedFilePaths.get(i).contains("dm_")) {
                File file = new File(convertedFilePaths.get(i));
                if (file.delete()) {
                    Logger.debug("DataSyncHelper", "File with Name: " + file.getName() + " has been deleted");
                } else {
                    Logger.debug("DataSyncHelper", "File with Name: " + file.getName() + " wasn't deleted. File EXIST=" + file.exists());
                }

                long id = DownloadHelper.findIdByUri(file.getName());
                if(id != -1) {
                    DownloadHelper.removeDownload(id);
                    Logger.debug("DataSyncHelper", "Removed dowload with dowload ID:" + id);
                }
            }
        }
    }


    /**
     * Tears down one transaction: finds its task and work order, removes their forms from the
     * object cache and the store, and appends every attachment path it finds to convertedFilePaths
     * for the caller to delete. Nothing is removed when the task or its work order is not found;
     * otherwise the form's task count drops by one after either branch.
     */
    private static void removeTaskAndFiles(String transactionId, ElementState objectCache, DataStore dataStore, List<String> convertedFilePaths) {
        //find task by transaction id
        TaskItem taskItem = dataStore.findTaskByName(transactionId);

        if (taskItem != null) {
            //find workOrder using task
            WorkOrder workOrder = dataStore.findRecord(taskItem.getTaskId());
            if (workOrder != null) {
                // When hasName is true for the work order's instance id, only its primary task is
                // removed; otherwise the whole work order goes with all of its tasks.
                if (dataStore.hasName(workOrder.getWorkInstanceId())) {
                    //Master work order
                    TaskItem masterTask = workOrder.getPrimaryTask();
                    if (masterTask != null) {
                        FormRecord form = masterTask.getFormRecord();
                        if (form != null) {
                            // Attachment names are the map's keys, resolved against the storage
                            // directory.
                            Map<String, String> files = AttachmentMap.parse(form.getFieldsJson());
                            for (Map.Entry<String, String> fileEntry : files.entrySet()) {
                                File file = new File(Axonator.getStorageDirectory(), fileEntry.getKey());
                                convertedFilePaths.add(file.getPath());
                            }
                            //remove form  object stored in cache
                            objectCache.removeElement(form.getUniqueId());

                            //remove master task from db
                            masterTask.delete(Axonator.getContext());
                            // The task is deleted through its own delete call and then its row by
                            // local id, both only when the task has a form.
                            dataStore.deleteRecordById(masterTask.getLocalId());
                        }
                    }
                } else {
                    // collect the attachment files of the work order
                    AttachmentMap attachmentMap = new AttachmentMap(workOrder);
                    Map<String, String> files = attachmentMap.toMap();
                    for (Map.Entry<String, String> fileEntry : files.entrySet()) {
                        File file = new File(Axonator.getStorageDirectory(), fileEntry.getKey());
                        convertedFilePaths.add(file.getPath());
                    }

                    //first remove work order form from object cache if it contains unsaved form
                    FormRecord workOrderForm = workOrder.getFormRecord();
                    // Only a work order form with a save state other than SAVED leaves the cache
                    // along with its children; a null state skips this.
                    if (workOrderForm != null && workOrderForm.getSaveState() != null && !workOrderForm.getSaveState().equals("SAVED")) {
                        objectCache.removeElement(workOrderForm.getUniqueId());

                        List<FormRecord> children = workOrderForm.getChildren();
                        if (children != null) {
                            for (FormRecord form : children) {
                                objectCache.removeElement(form.getUniqueId());
                            }
                        }
                    }

                    //remove forms of child tasks
                    List<TaskItem> tasks = workOrder.getTasks();
                    // Each child task's form and that form's children leave the cache and the form
                    // is deleted; tasks without a form are skipped.
                    if (tasks != null) {
                        for (TaskItem task : tasks) {
                            FormRecord form = task.getFormRecord();
                            if (form != null) {
                                objectCache.removeElement(form.getUniqueId());
                                //delete form and its child records
                                form.delete(Axonator.getContext());

                                List<FormRecord> children = form.getChildren();
                                if (children != null) {
                                    for (FormRecord formRecord : children) {
                                        objectCache.removeElement(formRecord.getUniqueId());
                                    }
                                }
                            }
                        }
                    }

                    //remove primary task of work order from db
                    TaskItem task = workOrder.getPrimaryTask();
                    // The primary task is deleted only when it has a form, as in the other branch.
                    if (task != null) {
                        FormRecord form = task.getFormRecord();
                        if (form != null) {
                            objectCache.removeElement(form.getUniqueId());
                            task.delete(Axonator.getContext());
                            dataStore.deleteRecordById(task.getLocalId());
                        }
                    }

                    //delete the work order form when it is not saved
                    if (workOrderForm != null && workOrderForm.getSaveState() != null && !workOrderForm.getSaveState().equals("SAVED")) {
                        FormRecord formRecord = workOrder.getFormRecord();
                        formRecord.delete(Axonator.getContext());
                    }

                    // The work order's task entry is removed in this branch even when the primary
                    // task was skipped.
                    dataStore.deleteTask(workOrder.getWorkOrderId());
                }

                //to delete the badge count related to particular taskRecordID

                DataStore dbHelper = new DataStore(Axonator.getContext());
                dbHelper.useHelper();
                // Lowers the count for the task's form id by one, with the long form id cast to
                // int; the call runs on dataStore while dbHelper is opened and reset around it.
                dataStore.decrementTaskCount((int) taskItem.getFormId(), 1);
                dbHelper.reset();

            }
        }

    }


    /**
     * Will fetch all the file paths from the original record using recursion.
     *
     * @param form             original record.
     * @param convertedFilePaths List to store file names.
     * @throws JSONException
     */
    public static void collectFilePaths(JSONArray form, List<String> convertedFilePaths) throws JSONException {
        JSONObject fieldObj;

        // Each element must be a JSON object, or the cast throws ClassCastException.
        for (int i = 0; i < form.length(); i++) {
            fieldObj = (JSONObject) form.get(i);

            String fieldType = fieldObj.optString("type", "");
            // These widgets keep one file name directly in value; a blank value adds nothing.
            if (fieldType.equals("videocapture-widget") || fieldType.equals("audiocapture-widget") || fieldType.equals("wetsignaturecapture-widget")) {
                String fileName = fieldObj.optString("value");
                if (!AppUtils2.isBlank(fileName)) {
                    convertedFilePaths.add(Axonator.getStorageDirectory() + File.separator + fileName);
                }
            } else if (fieldObj.getString("type").equals("imagecapture-widget")) {
                if (!AppUtils2.isBlank(fieldObj.optString("value"))) {
                    try {
                        // Image values are JSON arrays of objects giving one path per name; a
                        // malformed value is logged and only that field skipped.
                        JSONArray imageJsonArray = new JSONArray(fieldObj.getString("value"));
                        for (int j = 0; j < imageJsonArray.length(); j++) {
                            JSONObject imageJsonObject = imageJsonArray.getJSONObject(j);
                            convertedFilePaths.add(Axonator.getStorageDirectory() + File.separator + imageJsonObject.optString("name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (fieldType.equals("fileupload-widget")){
                if (!AppUtils2.isBlank(fieldObj.optString("value"))) {
                    try {
                        JSONArray fileJsonArray = new JSONArray(fieldObj.getString("value"));
                        for (int j = 0; j < fileJsonArray.length(); j++) {
                            JSONObject fileJsonObject = fileJsonArray.getJSONObject(j);
                            convertedFilePaths.add(Axonator.getStorageDirectory() + File.separator + fileJsonObject.optString("name"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if ("subform-widget".equals(fieldObj.optString("type"))) {
                try {
                    String fieldValueString = fieldObj.optString("value");
                    if (!AppUtils2.isBlank(fieldValueString)) {
                        JSONArray fieldvalueJSONArray = new JSONArray(fieldValueString);
                        collectFilePaths(fieldvalueJSONArray, convertedFilePaths);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * It will give you a list of afoid from the merge records array.
     *
     * @param validMergeRecords array of merge records.
     */
    public static List<String> getAfoIds(JSONArray validMergeRecords) {

        // Holds afoid of each merge record in order; a record without the key adds an empty entry,
        // and a non-object element is logged and skipped.
        List<String> listToReturn = new ArrayList<>();

        for (int i = 0; i < validMergeRecords.length(); i++) {
            try {
                JSONObject mergeObject = validMergeRecords.getJSONObject(i);
                listToReturn.add(mergeObject.optString("afoid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return listToReturn;

    }


    /**
     * Will fetch all the file paths from the original record using recursion.
     *
     * @param workOrder fields of the task's original record.
     * @param files     List to store file names.
     */

    private static List<String> collectWidgetFilePaths(JSONArray workOrder, List<String> files) {
        // Walks fields like collectFilePaths but handles JSON errors itself and returns the list
        // it was given. A field without a type, or an image value that fails to parse, stops the
        // scan of the current array while keeping paths gathered before it. Fileupload and subform
        // parse errors skip only that field, the subform one without a log.
        JSONObject fieldObj;
        try {
            for (int i = 0; i < workOrder.length(); i++) {
                fieldObj = (JSONObject) workOrder.get(i);
                String fieldType = fieldObj.getString("type");

                if (fieldType.equals("videocapture-widget") || fieldType.equals("audiocapture-widget") || fieldType.equals("wetsignaturecapture-widget")) {
                    String fileName = fieldObj.optString("value");
                    if (!AppUtils2.isBlank(fileName)) {
                        files.add(Axonator.getStorageDirectory() + File.separator + fileName);
                    }
                } else if (fieldType.equals("imagecapture-widget")) {
                    if (!AppUtils2.isBlank(fieldObj.optString("value"))) {
                        JSONArray imageJsonArray = new JSONArray(fieldObj.getString("value"));
                        for (int j = 0; j < imageJsonArray.length(); j++) {
                            JSONObject imageJsonObject = imageJsonArray.getJSONObject(j);
                            files.add(Axonator.getStorageDirectory() + File.separator + imageJsonObject.optString("name"));
                        }
                    }
                } else if (fieldType.equals("fileupload-widget")) {
                    if (!AppUtils2.isBlank(fieldObj.optString("value"))) {
                        try {
                            JSONArray fileJsonArray = new JSONArray(fieldObj.getString("value"));
                            for (int j = 0; j < fileJsonArray.length(); j++) {
                                JSONObject fileJsonObject = fileJsonArray.getJSONObject(j);
                                files.add(Axonator.getStorageDirectory() + File.separator + fileJsonObject.optString("name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if ("subform-widget".equals(fieldObj.optString("type"))) {
                    try {
                        String fieldValueString = fieldObj.optString("value");
                        if (!AppUtils2.isBlank(fieldValueString)) {
                            JSONArray fieldvalueJSONArray = new JSONArray(fieldValueString);
                            collectWidgetFilePaths(fieldvalueJSONArray, files);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return files;
    }


    /**
     * Gives a list of File Paths from both merge records and rejected records.
     *
     * @param validMergeRecords    records to be merged.
     * @param validTransactionRecords records to be rejected.
     */
    public static List<String> collectAllFilePaths(JSONArray validMergeRecords, JSONArray validTransactionRecords) {

        // Merge records add paths from their ff arrays first, then transaction records add paths
        // from tfo.ff, all into one list.
        List<String> allFormFilePath = new ArrayList<>();
        collectFormFilePaths(validMergeRecords, allFormFilePath);
        collectTemplateFilePaths(validTransactionRecords, allFormFilePath);

        return allFormFilePath;
    }


    /**
     * It will iterate over forms array to collect file attachments
     *
     * @param mergeRecordsArray array of forms which are submitted
     */

    private static List<String> collectFormFilePaths(JSONArray mergeRecordsArray, List<String> convertedFilePaths) {

        // One try covers the whole loop, so the first record missing ff or throwing in its fields
        // stops collection for the rest; paths gathered up to then are kept.
        JSONObject merge = null;

        try {
            for (int i = 0; i < mergeRecordsArray.length(); i++) {
                merge = (JSONObject) mergeRecordsArray.get(i);
                collectFilePaths(merge.getJSONArray("ff"), convertedFilePaths);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertedFilePaths;
    }


    /**
     * Will iterate through tasks to collect file names.
     *
     * @param tasksArray Array of tasks
     */
    private static List<String> collectTemplateFilePaths(JSONArray tasksArray, List<String> convertedFilePaths) {

        // Errors are caught per task, so a task missing tfo or ff is skipped and the remaining
        // tasks are still scanned.
        JSONObject task;

        for (int i = 0; i < tasksArray.length(); i++) {
            try {
                task = (JSONObject) tasksArray.get(i);
                collectWidgetFilePaths(task.getJSONObject("tfo").getJSONArray("ff"), convertedFilePaths);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return convertedFilePaths;
    }


    /**
     * Lists tid of rejected records first, then of the others, each in array order; both arrays
     * must be non-null. Rejected [{tid:a}] and records [{tid:b},{tid:c}] give [a, b, c]. A
     * non-object entry is logged and skipped.
     */
    public static List<String> getTransactionIds(JSONArray rejectedTransactionRecords, JSONArray transactionRecords) {

        List<String> transactionIds = new ArrayList<>();

        int i;
        for (i = 0; i < rejectedTransactionRecords.length(); i++) {
            try {
                transactionIds.add(rejectedTransactionRecords.getJSONObject(i).optString("tid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        for (i = 0; i < transactionRecords.length(); i++) {
            try {
                transactionIds.add(transactionRecords.getJSONObject(i).optString("tid"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return transactionIds;
    }

    /**
     * The dialog and button index are not used; clearing runs first so the broadcast follows the
     * deletion.
     */
    private static void onClearConfirmed(int appId, Context context, DialogInterface dialog, int which) {
        clearAppData(appId, context);
        broadcastSyncUpdate(context);
    }

    public static void resetFormStatuses(List<WorkOrder> deleteTransactionRecords) {
        // A null list does nothing; otherwise syncTask runs on each work order in order.
        if(deleteTransactionRecords == null) return;
        for (WorkOrder record : deleteTransactionRecords) {
            record.syncTask(Axonator.getContext());
        }
    }

    /**
     * Posts a local broadcast with action SYNC_STATUS_CHANGED and extra syncUpdateBadges through a
     * Handler on the calling thread's Looper, so it is sent after the current work there finishes;
     * the calling thread must have a Looper.
     */
    private static void broadcastSyncUpdate(final Context context) {
        final Intent intent = new Intent();
        intent.putExtra("com.axonator.extras.SYNC_STATUS", "syncUpdateBadges");
        intent.setAction("com.axonator.actions.SYNC_STATUS_CHANGED");
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

}
