package app.db2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.TaskItem;
import app.util.AppUtils;
import app.util.AppUtils2;

/**
 * Reads and writes rows of TaskTable, one per task of a workflow instance. open() must run before
 * any other method, because db stays null until then; close() lets go of the handle, which the
 * helper keeps open.
 *
 * Columns and the TaskItem members they hold: NAME taskName, USER userId, WORKFLOW_INSTANCE
 * workId, TRACKING_FORM_OBJECT_ID formKey, UPDATED_DATE date, FORM_ID formId, KEY_STATUS status,
 * TRACKING_ACTION_VERB avatar, TASK_TYPE type, TASK_DESCRIPTION description, IS_REJECTABLE
 * inProgress, assignedById, assignedBy, rejectedById, rejectedBy tag, rejectionComments
 * recordCode, createdDate category, guid taskId, creationType source, REJECTED_SOURCE_TASK_ID
 * result, REJECTED_TASK_ID extra, rejectedByName title, ASSIGNMENT_STATUS assignmentType.
 */
public class TaskStore {

    private final Context context;
    private DataStore.DatabaseHelper helper;
    private SQLiteDatabase db;

    public TaskStore(Context context, DataStore.DatabaseHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public TaskStore open() {
        db = helper.getWritableDatabase();
        return this;
    }

    /**
     * Drops this store's handle; the database itself stays open in the helper.
     */
    public void close() {
        db = null;
    }

    /**
     * A work id or form id of 0 is stored as NULL, since both columns are foreign keys and 0
     * names no row. A null source leaves creationType at its default 'assign'; a null status
     * leaves KEY_STATUS as stored.
     */
    private ContentValues toValues(TaskItem task) {
        ContentValues values = new ContentValues();
        values.put("NAME", task.getTaskName());
        values.put("USER", task.getUserId());
        if (task.getWorkId() > 0) {
            values.put("WORKFLOW_INSTANCE", task.getWorkId());
        } else {
            values.putNull("WORKFLOW_INSTANCE");
        }
        values.put("TRACKING_FORM_OBJECT_ID", task.getFormKey());
        values.put("UPDATED_DATE", task.getDate());
        if (task.getFormId() > 0) {
            values.put("FORM_ID", task.getFormId());
        } else {
            values.putNull("FORM_ID");
        }
        // A null status (server code 1, "unchanged") leaves the stored status as it is.
        if (task.getStatus() != null) {
            values.put("KEY_STATUS", task.getStatus());
        }
        values.put("TRACKING_ACTION_VERB", task.getAvatar());
        values.put("TASK_TYPE", task.getType());
        values.put("TASK_DESCRIPTION", task.getDescription());
        values.put("IS_REJECTABLE", task.isInProgress() ? 1 : 0);
        values.put("assignedById", task.getAssignedById());
        values.put("assignedBy", task.getAssignedBy());
        values.put("rejectedById", task.getRejectedById());
        values.put("rejectedBy", task.getTag());
        values.put("rejectionComments", task.getRecordCode());
        values.put("createdDate", task.getCategory());
        values.put("guid", task.getTaskId());
        if (task.getSource() != null) {
            values.put("creationType", task.getSource());
        }
        values.put("REJECTED_SOURCE_TASK_ID", task.getResult() == null ? "" : task.getResult());
        values.put("REJECTED_TASK_ID", task.getExtra() == null ? "" : task.getExtra());
        values.put("rejectedByName", task.getTitle() == null ? "" : task.getTitle());
        values.put("ASSIGNMENT_STATUS", task.getAssignmentType());
        return values;
    }

    /**
     * Reads the row under the cursor; the form record is not loaded.
     */
    private TaskItem fromCursor(Cursor cursor) {
        TaskItem task = new TaskItem();
        task.setLocalId(cursor.getLong(cursor.getColumnIndex("TASK_ID")));
        task.setTaskName(cursor.getString(cursor.getColumnIndex("NAME")));
        task.setUserId(cursor.getString(cursor.getColumnIndex("USER")));
        task.setWorkId(cursor.getLong(cursor.getColumnIndex("WORKFLOW_INSTANCE")));
        task.setFormKey(cursor.getString(cursor.getColumnIndex("TRACKING_FORM_OBJECT_ID")));
        task.setDate(cursor.getString(cursor.getColumnIndex("UPDATED_DATE")));
        task.setFormId(cursor.getLong(cursor.getColumnIndex("FORM_ID")));
        task.setStatus(cursor.getString(cursor.getColumnIndex("KEY_STATUS")));
        task.setAvatar(cursor.getString(cursor.getColumnIndex("TRACKING_ACTION_VERB")));
        task.setType(cursor.getString(cursor.getColumnIndex("TASK_TYPE")));
        task.setDescription(cursor.getString(cursor.getColumnIndex("TASK_DESCRIPTION")));
        task.setInProgress(cursor.getInt(cursor.getColumnIndex("IS_REJECTABLE")) == 1);
        task.setAssignedById(cursor.getString(cursor.getColumnIndex("assignedById")));
        task.setAssignedBy(cursor.getString(cursor.getColumnIndex("assignedBy")));
        task.setRejectedById(cursor.getString(cursor.getColumnIndex("rejectedById")));
        task.setTag(cursor.getString(cursor.getColumnIndex("rejectedBy")));
        task.setRecordCode(cursor.getString(cursor.getColumnIndex("rejectionComments")));
        task.setCategory(cursor.getString(cursor.getColumnIndex("createdDate")));
        task.setTaskId(cursor.getString(cursor.getColumnIndex("guid")));
        task.setSource(cursor.getString(cursor.getColumnIndex("creationType")));
        task.setResult(cursor.getString(cursor.getColumnIndex("REJECTED_SOURCE_TASK_ID")));
        task.setExtra(cursor.getString(cursor.getColumnIndex("REJECTED_TASK_ID")));
        task.setTitle(cursor.getString(cursor.getColumnIndex("rejectedByName")));
        task.setAssignmentType(cursor.getInt(cursor.getColumnIndex("ASSIGNMENT_STATUS")));
        return task;
    }

    private List<TaskItem> queryTasks(String sql, String[] args) {
        List<TaskItem> tasks = new ArrayList<>();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                tasks.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    private TaskItem queryFirst(String sql, String[] args) {
        List<TaskItem> tasks = queryTasks(sql, args);
        return tasks.isEmpty() ? null : tasks.get(0);
    }

    private int queryCount(String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * The row is chosen by TASK_ID when the task has a local id, otherwise by its guid.
     */
    private String rowFilter(TaskItem task) {
        return task.getLocalId() > 0 ? "TASK_ID = ?" : "guid = ?";
    }

    private String[] rowArgs(TaskItem task) {
        return new String[]{task.getLocalId() > 0 ? String.valueOf(task.getLocalId())
                : String.valueOf(task.getTaskId())};
    }

    /**
     * Returns the new TASK_ID, or -1 when the insert fails.
     */
    public long insert(TaskItem task) {
        long id = db.insert("TaskTable", null, toValues(task));
        AppUtils.logMessage("Task saved in local db : " + task.getTaskId() + " id " + id);
        return id;
    }

    /**
     * Overwrites every column of the task's row; returns the number of rows changed.
     */
    public int update(TaskItem task) {
        return db.update("TaskTable", toValues(task), rowFilter(task), rowArgs(task));
    }

    /**
     * Updates the task's row, or inserts it when there is none yet.
     */
    public void save(TaskItem task) {
        if (update(task) == 0) {
            insert(task);
        }
    }

    /**
     * Removes the task's row; returns the number of rows removed.
     */
    public int delete(TaskItem task) {
        int count = db.delete("TaskTable", rowFilter(task), rowArgs(task));
        AppUtils.logMessage("Task deleted from local db : " + task.getTaskId());
        return count;
    }

    /**
     * Sets the stored status of the task and stamps UPDATED_DATE with the current UTC time.
     */
    public int updateName(TaskItem task, String status) {
        ContentValues values = new ContentValues();
        values.put("KEY_STATUS", status);
        values.put("UPDATED_DATE", AppUtils2.getCurrentUtcTimestamp());
        return db.update("TaskTable", values, rowFilter(task), rowArgs(task));
    }

    public TaskItem findById(long id) {
        return queryFirst("SELECT * FROM TaskTable WHERE TASK_ID = ?",
                new String[]{String.valueOf(id)});
    }

    /**
     * Finds the task by its guid; null when none has it.
     */
    public TaskItem findByName(String guid) {
        return queryFirst("SELECT * FROM TaskTable WHERE guid = ?",
                new String[]{String.valueOf(guid)});
    }

    /**
     * Same lookup as findByName: the stored copy of the task with this guid.
     */
    public TaskItem findByFormName(String guid) {
        return findByName(guid);
    }

    /**
     * TASK_ID of the task with this guid, or 0 when there is none.
     */
    public long getLongByName(String guid) {
        Cursor cursor = db.rawQuery("SELECT TASK_ID FROM TaskTable WHERE guid = ?",
                new String[]{String.valueOf(guid)});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Guid of the newest open (TODO or DRAFT) task of form formId whose workflow instance is on
     * the asset form object objectUid, or null when there is none.
     */
    public String getValueFor(long formId, String objectUid) {
        String sql = "SELECT T.guid FROM TaskTable T"
                + " JOIN WorkFlowInstanceTable W ON T.WORKFLOW_INSTANCE = W.WORKFLOW_INSTANCE_ID"
                + " WHERE T.FORM_ID = ? AND W.ASSET_FORM_OBJECT_ID = ?"
                + " AND T.KEY_STATUS IN ('TODO', 'DRAFT')"
                + " ORDER BY T.TASK_ID DESC LIMIT 1";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(formId), String.valueOf(objectUid)});
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Tasks in the given status, oldest first. An assetFormId other than 0 keeps the tasks whose
     * workflow instance is on an object of that asset form. A non-empty query keeps the tasks
     * whose object title or subtitle, name, assigner or created date contains it.
     */
    public List<TaskItem> findTasks(int assetFormId, String status, String query) {
        List<String> args = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT T.* FROM TaskTable T"
                + " LEFT JOIN WorkFlowInstanceTable W ON T.WORKFLOW_INSTANCE = W.WORKFLOW_INSTANCE_ID"
                + " LEFT JOIN AssetFormObjectsTable FO ON FO.ASSET_FORM_OBJECT_UID = W.ASSET_FORM_OBJECT_ID"
                + " WHERE T.KEY_STATUS = ?");
        args.add(String.valueOf(status));
        if (assetFormId != 0) {
            sql.append(" AND FO.ASSET_FORM_ID = ?");
            args.add(String.valueOf(assetFormId));
        }
        if (!TextUtils.isEmpty(query)) {
            sql.append(" AND (FO.ASSET_FORM_OBJECT_TITLE LIKE ? OR FO.ASSET_FORM_OBJECT_SUBTITLE LIKE ?"
                    + " OR T.NAME LIKE ? OR T.assignedBy LIKE ? OR T.createdDate LIKE ?)");
            String pattern = "%" + query + "%";
            for (int i = 0; i < 5; i++) {
                args.add(pattern);
            }
        }
        sql.append(" ORDER BY T.createdDate, T.TASK_ID");
        return queryTasks(sql.toString(), args.toArray(new String[0]));
    }

    /**
     * Tasks in the given status of app appId that belong to form formId, either directly or
     * through a tracking form whose target asset form is formId.
     */
    public int countTasks(int appId, String status, int formId) {
        String sql = "SELECT COUNT(*) FROM TaskTable T"
                + " JOIN formsTable F ON F.FORM_ID = T.FORM_ID"
                + " WHERE T.KEY_STATUS = ? AND F.APP_ID = ?"
                + " AND (T.FORM_ID = ? OR F.TRACK_ASSET_ID = ?)";
        return queryCount(sql, new String[]{String.valueOf(status), String.valueOf(appId),
                String.valueOf(formId), String.valueOf(formId)});
    }

    /**
     * All stored tasks in the given status.
     */
    public int countTasksByName(String status) {
        return queryCount("SELECT COUNT(*) FROM TaskTable WHERE KEY_STATUS = ?",
                new String[]{String.valueOf(status)});
    }

    /**
     * Open (TODO or DRAFT) tasks on the forms of app appId.
     */
    public int countForApp(int appId) {
        String sql = "SELECT COUNT(*) FROM TaskTable T"
                + " JOIN formsTable F ON F.FORM_ID = T.FORM_ID"
                + " WHERE F.APP_ID = ? AND T.KEY_STATUS IN ('TODO', 'DRAFT')";
        return queryCount(sql, new String[]{String.valueOf(appId)});
    }

    /**
     * Removes the tasks of the given forms. An empty list removes nothing.
     */
    public int deleteAll(List<Integer> formIds) {
        if (formIds == null || formIds.isEmpty()) {
            return 0;
        }
        String[] args = new String[formIds.size()];
        String[] marks = new String[formIds.size()];
        for (int i = 0; i < formIds.size(); i++) {
            args[i] = String.valueOf(formIds.get(i));
            marks[i] = "?";
        }
        int count = db.delete("TaskTable", "FORM_ID IN (" + TextUtils.join(",", marks) + ")", args);
        AppUtils.logMessage("Tasks of forms " + formIds + " deleted from local db : " + count);
        return count;
    }

    /**
     * Rejected tasks to upload ("rto" of a data sync), one object each: tid (guid), wiid (workflow
     * instance guid), ts 3, trc (rejection comment), rtid (guid of the task it was rejected back
     * to) and cd (created date).
     */
    public JSONArray getAllJson() {
        String sql = "SELECT T.guid, T.rejectionComments, T.REJECTED_TASK_ID, T.createdDate, W.guid AS WGUID"
                + " FROM TaskTable T"
                + " LEFT JOIN WorkFlowInstanceTable W ON T.WORKFLOW_INSTANCE = W.WORKFLOW_INSTANCE_ID"
                + " WHERE T.KEY_STATUS = 'REJECT'";
        JSONArray result = new JSONArray();
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                JSONObject task = new JSONObject();
                try {
                    task.put("tid", cursor.getString(0));
                    task.putOpt("wiid", cursor.getString(4));
                    task.put("ts", 3);
                    task.putOpt("trc", cursor.getString(1));
                    task.putOpt("rtid", cursor.getString(2));
                    task.putOpt("cd", cursor.getString(3));
                    result.put(task);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * The task with this guid, whatever its status, in the shape of queryItemsWithTasks.
     */
    public JSONArray queryWithItems(String guid, AssetFormObjectStore store) {
        return queryTaskForms("T.guid = ?", new String[]{String.valueOf(guid)}, store);
    }

    /**
     * Done tasks to upload ("to" of a data sync) with their filled form.
     */
    public JSONArray queryItemsWithTasks(AssetFormObjectStore store) {
        return queryTaskForms("T.KEY_STATUS = 'DONE'", null, store);
    }

    /**
     * One object per matching task: tid (guid), wiid (workflow instance guid), fid (task form id),
     * ts (status code, see statusCode), ct (creation type), cd (created date) and tfo,
     * the task's form object as AssetFormObjectStore.getAssetFormObjectJson builds it for the
     * workflow's asset object. A task whose form object is not stored is left out.
     */
    private JSONArray queryTaskForms(String filter, String[] args, AssetFormObjectStore store) {
        String sql = "SELECT T.guid, T.FORM_ID, T.KEY_STATUS, T.creationType, T.createdDate,"
                + " T.TRACKING_FORM_OBJECT_ID, W.guid AS WGUID, W.ASSET_FORM_OBJECT_ID AS AFO"
                + " FROM TaskTable T"
                + " LEFT JOIN WorkFlowInstanceTable W ON T.WORKFLOW_INSTANCE = W.WORKFLOW_INSTANCE_ID"
                + " WHERE " + filter;
        JSONArray result = new JSONArray();
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                JSONObject tfo = store.getAssetFormObjectJson(cursor.getString(5), cursor.getString(7));
                if (tfo == null) {
                    continue;
                }
                JSONObject task = new JSONObject();
                try {
                    task.put("tid", cursor.getString(0));
                    task.putOpt("wiid", cursor.getString(6));
                    task.put("fid", cursor.getLong(1));
                    task.put("ts", statusCode(cursor.getString(2)));
                    task.putOpt("ct", cursor.getString(3));
                    task.putOpt("cd", cursor.getString(4));
                    task.put("tfo", tfo);
                    result.put(task);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Status code as the server sends it in "ts" (see TaskItem): TODO 0, DRAFT 1, DONE 2,
     * REJECT 3, MISSED 6, CANCEL 7; an unknown status counts as TODO.
     */
    private static int statusCode(String status) {
        if (status == null) {
            return 0;
        }
        switch (status) {
            case "DRAFT": return 1;
            case "DONE": return 2;
            case "REJECT": return 3;
            case "MISSED": return 6;
            case "CANCEL": return 7;
            default: return 0;
        }
    }
}
