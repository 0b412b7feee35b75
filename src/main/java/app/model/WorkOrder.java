/*
 * Represents a work order made of a primary form record, a list of tasks, an optional current task
 * and child form records, and writes them to the local store. The JSON constructor parses a server
 * object and marks it fromServer. syncTask then saves the form tree, the work row, the current
 * task, each task and the child records, and ends the store transaction in a finally block.
 * createDraft builds a local draft work order with its form records and a fill_form task, and
 * returns the task id.
 */
package app.model;

import android.content.Context;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.AnalyticsTracker;
import app.db2.DataStore;
import app.forms.CacheProvider;
import app.input.Record;
import app.jobs.ElementState;
import app.sync.DataSyncHelper;
import app.common.UserInfo;
import app.util.AppUtils2;

public class WorkOrder {

    /**
     * The JSON constructor replaces this UUID with "wiid", or with "" when that key is absent.
     */
    private String workInstanceId = AppUtils2.generateUuid();
    private ArrayList<TaskItem> tasks;
    private TaskItem primaryTask;
    private long workOrderId;
    private String status;
    private long taskLocalId;
    private FormRecord formRecord;
    private String formKey;
    /**
     * childRecords and formOptions start empty rather than null for work orders from either
     * constructor.
     */
    private List<FormRecord> childRecords = new ArrayList<>();
    private JSONObject formOptions = new JSONObject();
    private boolean fromServer;

    public WorkOrder(JSONObject workObject){
        // "tafo", "tt" and "wis" are read with get methods, so a missing one throws JSONException,
        // which is caught and printed, leaving the object partly filled. For example, with "tt"
        // missing, tasks, formKey and formRecord stay null and status stays unset, while
        // fromServer is already true.
        try {
            fromServer = true;
            JSONObject task = workObject.getJSONObject("tafo");
            FormRecord primaryFormRecord = new FormRecord(task);
            // A blank picture on the parsed record is filled from the field identifier of the
            // entry that findTaskByValue returns for its form id, using a separate DataStore on
            // the application context.
            if(AppUtils2.isBlank(primaryFormRecord.getPicture())){
                DataStore dataStore = new DataStore(Axonator.getContext());
                dataStore.useHelper();
                primaryFormRecord.setPicture(dataStore.findTaskByValue(primaryFormRecord.getFormId()).getFieldIdentifier());
                dataStore.reset();
            }
            ArrayList<TaskItem> tasks = new ArrayList<>();
            JSONArray taskList = workObject.getJSONArray("tt");
            this.workInstanceId = workObject.optString("wiid");
            for (int i = 0; i < taskList.length(); i++) {
                tasks.add(new TaskItem(taskList.get(i)));
            }

            JSONObject currentTask = workObject.optJSONObject("wict");
            // An empty "wict" object counts as absent: {} becomes null and no primary task is
            // built, while a non-empty object is parsed into a TaskItem below.
            currentTask = currentTask == null || currentTask.length() != 0 ? currentTask : null;
            if (currentTask != null) {
                TaskItem primaryTask = new TaskItem(workObject.getJSONObject("wict"));
                // The primary task has not been saved yet, so its local id here is still 0;
                // syncTask replaces it after saving the task.
                this.setTaskLocalId(primaryTask.getLocalId());
                this.setPrimaryTask(primaryTask);
                primaryTask.getFormRecord().markChildrenDraft();
            }
            setTasks(tasks);
            setFormKey(primaryFormRecord.getUniqueId());
            setFormRecord(primaryFormRecord);

            // Only "wis" equal to 0 gives IN_PROGRESS; any other number, such as 1 or 4, gives
            // DONE.
            if(workObject.getInt("wis") == 0){
                setStatus("IN_PROGRESS");
            }else{
                setStatus("DONE");
            }

            // Each entry maps its "to" value to its "from" value in formOptions, and a repeated
            // "to" keeps the last "from". syncTask later looks up each child's parent id here by
            // the child's unique id.
            JSONArray formOrdArray = workObject.optJSONArray("for");
            if(formOrdArray != null) {
                for (int i = 0; i < formOrdArray.length(); i++) {
                    JSONObject record = formOrdArray.optJSONObject(i);
                    formOptions.put(record.optString("to"), record.optString("from"));
                }
            }

            // Each entry becomes a FormRecord marked TEMP_CHILD_RECORD with title, subtitle,
            // picture, fid and foid copied; these records are written to the store only by
            // syncTask.
            JSONArray formOrds = workObject.optJSONArray("fod");
            if(formOrds != null){
                childRecords.clear();
                for (int i = 0; i < formOrds.length(); i++) {
                    JSONObject record = formOrds.getJSONObject(i);
                    FormRecord memberRecord = new FormRecord();
                    memberRecord.setSaveState("TEMP_CHILD_RECORD");
                    memberRecord.setFormType(record.optString("title"));
                    memberRecord.setFormStatus(record.optString("subtitle"));
                    memberRecord.setPicture(record.optString("picture"));
                    memberRecord.setFormId(record.optLong("fid"));

                    // Coordinates arrive as strings and each is parsed on its own. An unparsable
                    // or missing "lat" (optString gives "") leaves latitude at 0.0 without
                    // affecting longitude. Without a "location" object neither setter is called.
                    JSONObject flocation = record.optJSONObject("location");
                    if (flocation != null) {
                        double lat = 0.0;
                        double lon = 0.0;
                        try {
                            lat = Double.parseDouble(flocation.optString("lat"));
                        }catch (NumberFormatException e){
                            //swallow
                        }
                        try {
                            lon = Double.parseDouble(flocation.optString("long"));
                        }catch (NumberFormatException e){
                            //swallow
                        }
                        memberRecord.setLatitude(lat);
                        memberRecord.setLongitude(lon);
                    }
                    memberRecord.setUniqueId(record.optString("foid"));
                    childRecords.add(memberRecord);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String createDraft(Record record, UserInfo userInfo){
        long savedId = 0;
        if(FormRecord.isDraftSaved(record.getKey())){
            DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            FormRecord formRecord = dataStore.findItemByName(record.getKey());
            dataStore.reset();
            savedId = formRecord.getSavedId();
        }

        FormRecord savedForm = new FormRecord();
        if(savedId > 0){
            savedForm.setSavedId(savedId);
        }else {
            savedForm.setFormType(record.getTitle());
            savedForm.setFormStatus(record.getTitle());
            savedForm.setFieldsJson(new JSONArray().toString());
            savedForm.setSaveState("SAVED");
            savedForm.setFormId(record.getDuration());
            savedForm.setUniqueId(record.getKey());
            savedForm.saveTree(Axonator.getContext());
        }

        FormRecord draftRecord = new FormRecord();
        // The draft record takes the user id as its form id, and the task below copies
        // draftRecord.getFormId(), so the task's formId is that same user id.
        draftRecord.setFormId(userInfo.getId());
        draftRecord.setSaveState("DRAFT");
        draftRecord.setFieldsJson(new JSONArray().toString());
        draftRecord.setTimestamp(new Date().getTime());
        draftRecord.saveTree(Axonator.getContext());

        draftRecord.copyValuesFrom(draftRecord.getFormId(), record.getKey());

        WorkOrder draftWork = new WorkOrder();
        draftWork.setFormKey(record.getKey());
        draftWork.setStatus("DRAFT");
        // saveToDb runs before the task is built so that getWorkOrderId returns the id from the
        // store, which the task's workId needs.
        draftWork.saveToDb();

        TaskItem draftTask = new TaskItem();
        draftTask.setType("fill_form");
        draftTask.setWorkId(draftWork.getWorkOrderId());
        draftTask.setFormKey(draftRecord.getUniqueId());
        draftTask.setFormRecord(draftRecord);
        draftTask.setAvatar(userInfo.getLabel());
        draftTask.setFormId(draftRecord.getFormId());
        draftTask.setStatus("TODO");
        draftTask.setCategory(AppUtils2.getCurrentUtcTimestamp());
        draftTask.setTabName("Fieldcrest");
        draftTask.setSource("adhoc");

        // save fills the task's localId, which is then copied to the work order and written with
        // storeRecord; the work row saved above was written while taskLocalId was still 0.
        draftTask.save(Axonator.getContext());

        draftWork.setTaskLocalId(draftTask.getLocalId());

        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        dataStore.storeRecord(draftWork.getWorkOrderId(), draftWork.getWorkInstanceId(), draftTask.getLocalId(), draftWork.getStatus());
        dataStore.reset();

        AnalyticsTracker.getInstance().trackTaskCreated(draftTask.getTaskId(), String.valueOf(draftTask.getFormId()));

        return draftTask.getTaskId();
    }

    /**
     * Runs only for server-built work orders. When a stored task with the same task id exists, the
     * row for its local id is deleted. If its form record is found, that record's value cache, the
     * record itself, its entry in the form object cache and the files listed in its fields JSON
     * are removed. A malformed fields JSON is caught after the record is already deleted, so only
     * the file cleanup is skipped.
     */
    private void clearTaskCache(Context context, TaskItem task, DataStore dataStore) {
        if(fromServer) {
            TaskItem existingTask = dataStore.findFormByName(task.getTaskId());
            if (existingTask != null) {
                dataStore.deleteRecordById(existingTask.getLocalId());
                FormRecord formRecord = dataStore.findItemByName(existingTask.getFormKey());
                if (formRecord != null) {
                    formRecord.clearValueCache();
                    formRecord.delete(context);
                    ElementState cache = CacheProvider.getFormObjectCache();
                    cache.removeElement(formRecord.getUniqueId());
                    cache.free();
                    ArrayList<String> filepaths = new ArrayList<>();
                    try {
                        DataSyncHelper.collectFilePaths(new JSONArray(formRecord.getFieldsJson()), filepaths);
                        DataSyncHelper.deleteFiles(filepaths);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Opens its own DataStore and returns what getIdByName gives for the instance id; syncTask
     * passes the result to saveOrUpdate as the existing id.
     */
    public static long lookupLocalId(String workId){
        DataStore datastore = new DataStore(Axonator.getContext());
        datastore.useHelper();
        long id = datastore.getIdByName(workId);
        datastore.reset();
        return id;
    }

    /**
     * workOrderId is replaced by saveOrUpdate's return value, so the first call on a new work
     * order (id 0) takes the id the store gives back, and later calls pass that id in.
     */
    public void saveToDb(){
        DataStore dataStore = new DataStore(Axonator.getContext());
        dataStore.useHelper();
        workOrderId = dataStore.saveOrUpdate(workOrderId, workInstanceId, taskLocalId, formKey, status);
        dataStore.reset();
    }

    public void syncTask(Context context){
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        String wholeSync = dataStore.getSyncToken();
        // The transaction is ended even when a step throws, or it would stay open on this
        // thread's connection and every later sync would run inside it.
        try {

        // getFormRecord must be non-null here. That holds for JSON-built work orders only when
        // "tafo" was parsed, so one made with the no-arg constructor needs setFormRecord before
        // syncTask.
        this.getFormRecord().saveTree(context);
        this.getFormRecord().parseFields();

        // The id stored for this instance id replaces the one held in memory, so the id passed to
        // saveOrUpdate comes from the store.
        workOrderId = lookupLocalId(workInstanceId);
        workOrderId = dataStore.saveOrUpdate(workOrderId, workInstanceId, taskLocalId, formKey, status);

        // The primary task is saved after the work row so it can carry workOrderId, and
        // taskLocalId is refreshed from it; that refreshed id is what storeRecord writes below.
        if(getPrimaryTask() != null){
            getPrimaryTask().setWorkId(workOrderId);
            getPrimaryTask().save(context);
            setTaskLocalId(this.getPrimaryTask().getLocalId());
            this.getPrimaryTask().getFormRecord().parseFields();
        }

        FormField primaryForm = dataStore.findTaskByValue(this.getFormRecord().getFormId());
        dataStore.getLastIndex(primaryForm.getFormAppId());

        ArrayList<TaskItem> tasks = getTasks();
        // For each task the work id is set and any stored copy is cleared by clearTaskCache before
        // the task is saved and its fields parsed. clearTaskCache does nothing for work orders not
        // built from JSON.
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).setWorkId(this.workOrderId);

            TaskItem tmp = tasks.get(i);
            clearTaskCache(context, tmp, dataStore);

            tmp.save(context);
            tmp.getFormRecord().parseFields();
        }

        dataStore.storeRecord(workOrderId, workInstanceId, this.getTaskLocalId(), status);

        // Children are saved in two passes: first each with no parent, then each takes its parent
        // id from formOptions by unique id and is saved again with saveSelf. A missing or blank
        // entry leaves the parent null, so a child whose "foid" is not a "to" key in "for" stays
        // without a parent.
        if(childRecords != null && !childRecords.isEmpty()) {
            for (FormRecord child : childRecords) {
                child.setParentId(null);
                child.saveTree(context);
            }
            for (FormRecord child : childRecords) {
                child.setParentId(formOptions.optString(child.getUniqueId(), null));
                if (AppUtils2.isBlank(child.getParentId())) {
                    child.setParentId(null);
                }
                child.saveSelf(context);
            }
        }

        } finally {
            dataStore.reset();
            dataStore.endTransaction(wholeSync);
        }
    }

    public WorkOrder() {
        // With fromServer false, syncTask skips clearTaskCache for this instance. tasks stays null
        // until setTasks is called, and syncTask loops over getTasks(), so a list must be set
        // first.
        this.fromServer = false;
    }

    public String getWorkInstanceId() {
        return workInstanceId;
    }

    public FormRecord getFormRecord() {
        return formRecord;
    }

    public TaskItem getPrimaryTask() {
        return primaryTask;
    }

    public long getTaskLocalId() {
        return taskLocalId;
    }

    public long getWorkOrderId() {
        return workOrderId;
    }

    public String getStatus() {
        return status;
    }

    public List<FormRecord> getChildRecords() {
        return childRecords;
    }

    public ArrayList<TaskItem> getTasks() {
        return tasks;
    }

    public boolean isFromServer() {
        return fromServer;
    }

    public void setWorkInstanceId(String workInstanceId) {
        this.workInstanceId = workInstanceId;
    }

    public void setFormRecord(FormRecord formRecord) {
        this.formRecord = formRecord;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public void setPrimaryTask(TaskItem primaryTask) {
        this.primaryTask = primaryTask;
    }

    public void setTaskLocalId(long taskLocalId) {
        this.taskLocalId = taskLocalId;
    }

    public void setWorkOrderId(long workOrderId) {
        this.workOrderId = workOrderId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setTasks(ArrayList<TaskItem> tasks) {
        this.tasks = tasks;
    }
}
