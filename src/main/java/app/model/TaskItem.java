/*
 * Represents one task that is either parsed from a JSON object or built in code, tied to a
 * FormRecord, and persists itself through DataStore. The JSON constructor fills fields from short
 * keys, builds the FormRecord from the nested object and maps the numeric status code to a status
 * string. save writes the form record tree first, then updates the stored row found by taskId or
 * inserts a new one and keeps the returned local id. delete removes the form record and then the
 * task row. Every store call here opens with useHelper and closes with reset.
 */
package app.model;

import android.content.Context;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import app.db2.DataStore;
import app.util.AppUtils2;

public class TaskItem implements Serializable {

    private String taskName;
    /**
     * Each new instance gets a fresh UUID; the JSON constructor overwrites it with "tid", which
     * becomes "" when that key is absent, and save looks the stored row up by this value.
     */
    private String taskId = AppUtils2.generateUuid();
    private String status;
    private String tabName;
    private String taskUrl;
    private String category;
    private String avatar;
    private String title;
    private String label;
    private String description;
    private String type;
    private String tag;
    private String extra;
    private String result;
    private long localId;
    private long workId;
    private String source;
    private String rawUrl;
    private long formId;
    private String recordCode;
    private String userId;
    private boolean inProgress;
    private FormRecord formRecord;
    private String formKey;
    String fileName;
    private int assignmentType;
    /** Last change time of the stored task (TaskTable UPDATED_DATE). */
    private String date;
    private String assignedById;
    private String rejectedById;

    /**
     * The argument must be a JSONObject or the cast throws ClassCastException.
     * getJSONObject("ttfo"), getLong("fid") and getString("ud") throw JSONException when their key
     * is missing; it is caught and printed, leaving the fields set before the failing line. For
     * example, with "ttfo" missing, nothing is set except the generated taskId.
     */
    public TaskItem(Object raw) {
        JSONObject data = (JSONObject) raw;
        try {
            JSONObject jFormObject = data.getJSONObject("ttfo");
            FormRecord formRecord = new FormRecord(jFormObject, Long.valueOf(data.getLong("fid")));
            this.taskId = data.optString("tid");
            setTaskName(data.optString("tn"));
            setTaskUrl(data.optString("tu"));
            this.setFormRecord(formRecord);
            this.setFormKey(formRecord.getUniqueId());
            this.setFormId(data.getLong("fid"));
            this.setUserId(data.getString("ud"));
            this.avatar = data.optString("tav");
            // type falls back to "none" and assignmentType to 1 when their keys are absent, while
            // the plain optString fields become "".
            this.type = data.optString("tp", "none");
            this.description = data.optString("td");
            this.tabName = data.optString("tab");
            this.tag = data.optString("tr");
            this.recordCode = data.optString("trc", "");
            this.inProgress = data.optBoolean("itr");
            this.category = data.optString("cd");
            // The literal text "null" in "rst" is turned into "", so "null" reads as empty while a
            // value such as "ok" passes through unchanged.
            String result = data.optString("rst", "");
            setResult(result.equals("null")?"":result);
            setTitle(data.optString("trn", ""));
            setAssignmentType(data.optInt("tas", 1));

            int tasStatus = data.optInt("ts");
            this.extra = "";
            switch (tasStatus) {
                case 0: status = "TODO";break;
                case 1: break; // status is left unchanged
                case 2: status = "DONE";break;
                case 7: status = "CANCEL";break;
                case 6: status = "MISSED";break;
                case 3: status = "REJECT";break;
                default: status = "TODO";break;
            }

            this.setFileName(data.optString("fi"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens a DataStore on the application context, reads the stored long for the key and closes
     * it with reset before returning. save calls this with taskId and treats a result above 0 as
     * an existing row.
     */
    public static long findIdByKey(String key){
        DataStore store = new DataStore(Axonator.getContext());
        store.useHelper();
        long id = store.getLongByName(key);
        store.reset();
        return id;
    }

    /**
     * Same open, read and reset pattern as findIdByKey, returning the stored string for a form id
     * and key.
     */
    public static String getValueFor(long formId, String key){
        DataStore store = new DataStore(Axonator.getContext());
        store.useHelper();
        String value = store.getValueFor(formId, key);
        store.reset();
        return value;
    }

    /**
     * The form record tree is saved first. A stored row found for this taskId (id > 0) is updated.
     * Otherwise localId takes the id returned by insertTask.
     */
    public void save(Context ctx){
        // A FormRecord must be set before save, and its tree is written before any task row is
        // touched.
        this.getFormRecord().saveTree(ctx);
        DataStore store = new DataStore(ctx);
        store.useHelper();
        // localId is overwritten by this lookup, so a value set earlier with setLocalId does not
        // decide between update and insert. findIdByKey opens its own DataStore, separate from
        // store above.
        localId = findIdByKey(taskId);
        if(localId > 0){
            store.updateTask(this);
        }else{
            localId = store.insertTask(this);
        }

        store.reset();
    }

    /**
     * The form record is deleted before the task's row.
     */
    public void delete(Context ctx){
        DataStore store = new DataStore(ctx);
        store.useHelper();
        // Runs the form record's delete before deleteTask, so a FormRecord must be set; without
        // one the call fails before the task row is touched.
        this.getFormRecord().delete(ctx);
        store.deleteTask(this);
        store.reset();
    }

    /**
     * Leaves everything unset except the generated taskId: status, type and extra stay null until
     * set, unlike the JSON constructor, which defaults type to "none" and extra to "".
     */
    public TaskItem() {
    }

    public long getWorkId() {
        return workId;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    /**
     * Comparing with "DONE".equals makes a null status return false instead of throwing.
     */
    public boolean isDone(){
        return "DONE".equals(getStatus());
    }

    public boolean isInProgress(){
        return inProgress;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setAssignmentType(int assignmentType) {
        this.assignmentType = assignmentType;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setInProgress(boolean inProgress) {
        this.inProgress = inProgress;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRawUrl(String rawUrl) {
        this.rawUrl = rawUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getTabName() {
        return tabName;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getLabel() {
        return label;
    }

    public void setRecordCode(String recordCode) {
        this.recordCode = recordCode;
    }

    public int getAssignmentType() {
        return assignmentType;
    }

    public void setFormId(long formId) {
        this.formId = formId;
    }

    public String getCategory() {
        return category;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getSource() {
        return source;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFormRecord(FormRecord formRecord) {
        this.formRecord = formRecord;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setFormKey(String formKey) {
        this.formKey = formKey;
    }

    public String getTag() {
        return tag;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getRawUrl() {
        return rawUrl;
    }

    public void setTaskUrl(String taskUrl) {
        this.taskUrl = taskUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setWorkId(long workId) {
        this.workId = workId;
    }

    public String getResult() {
        return result;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getExtra() {
        return extra;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRecordCode() {
        return recordCode;
    }

    public long getFormId() {
        return formId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLocalId() {
        return localId;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getStatus() {
        return status;
    }

    public FormRecord getFormRecord() {
        return formRecord;
    }

    public String getFormKey() {
        return formKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getTaskUrl() {
        return taskUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAssignedById() {
        return assignedById;
    }

    public void setAssignedById(String assignedById) {
        this.assignedById = assignedById;
    }

    /** The assigner's name, which the server sends as "tab". */
    public String getAssignedBy() {
        return tabName;
    }

    /**
     * Shares the tabName field with setTabName, so calling either one overwrites the value the
     * other set.
     */
    public void setAssignedBy(String assignedBy) {
        this.tabName = assignedBy;
    }

    public String getRejectedById() {
        return rejectedById;
    }

    public void setRejectedById(String rejectedById) {
        this.rejectedById = rejectedById;
    }

}
