/*
 * Reads and writes rows of the WorkflowCurrentTaskMapHandler table, each tying a task id to a
 * workflow instance id, a guid and a status. The database field is null until open() fetches the
 * helper's writable database, so open() must run before any other call. release() does nothing.
 * Writes and deletes match rows by taskid, while the two task checks join to TaskTable, so a
 * mapping counts only when its task row exists.
 */
package app.db2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WorkflowTaskMapStore {
    /**
     * Set only by open(); every query and write goes through it.
     */
    private SQLiteDatabase database;
    private DataStore.DatabaseHelper dbHelper;


    public WorkflowTaskMapStore(DataStore.DatabaseHelper dbHelper){
        this.dbHelper = dbHelper;
    }

    public long insertMapping(long taskId, long workflowInstanceId, String wfTemplateGuid, String  status) {
            ContentValues value = new ContentValues();
            value.put("workflowinstanceid", workflowInstanceId);
            value.put("workflowinstance_guid", wfTemplateGuid);
            value.put("taskid", taskId);
            value.put("status", status);
            // The wfTemplateGuid argument is stored in workflowinstance_guid, the column
            // hasDuplicateGuid searches. Returns the new row id, or -1 when the insert fails.
            return database.insert("WorkflowCurrentTaskMapHandler", null, value);
    }

    public boolean hasDuplicateGuid(String wfGuid){
        String[] columns = {"id"};
        Cursor cursor = database.query("WorkflowCurrentTaskMapHandler", columns, "workflowinstance_guid=?", new String[]{String.valueOf(wfGuid)}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        // True only for two or more rows, so a guid held by exactly one mapping returns false. A
        // null guid is bound as the text "null".
        if (count > 1) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasTaskMapping(long taskId){
        String sql = "SELECT TASK_MAP.id FROM WorkflowCurrentTaskMapHandler as TASK_MAP join TaskTable as task "
                + " ON TASK_MAP.taskid =  task.TASK_ID WHERE task.TASK_ID = '" + taskId + "';";
        Cursor cursor = database.rawQuery(sql, null);
        int count = cursor.getCount();
        cursor.close();
        if(count > 0){
            return true;
        }else{
            return false;
        }
    }

    public boolean hasTaskGuidMapping(String taskId){
        String sql = "SELECT TASK_MAP.id FROM WorkflowCurrentTaskMapHandler as TASK_MAP join TaskTable as task "
                + " ON TASK_MAP.taskid =  task.TASK_ID WHERE task.guid = ?;";
        Cursor cursor = database.rawQuery(sql, new String[]{String.valueOf(taskId)});
        int count = cursor.getCount();
        cursor.close();
        if(count > 0){
            return true;
        }else{
            return false;
        }
    }

    public long updateMapping(long taskId, long workflowInstanceId, String formInstanceGuid, String  status) {
        ContentValues value = new ContentValues();
        value.put("workflowinstanceid", workflowInstanceId);
        value.put("workflowinstance_guid", formInstanceGuid);
        value.put("taskid", taskId);
        value.put("status", status);
        // Overwrites all four columns on every row with this taskid and returns how many rows
        // changed, which is 0 when the task has no mapping.
        return database.update("WorkflowCurrentTaskMapHandler", value, "taskid = '" + taskId + "'", null);
    }

    public void updateStatus(long taskId, String status){
        ContentValues value = new ContentValues();
        value.put("status", status);
        database.update("WorkflowCurrentTaskMapHandler", value, "taskid='" + taskId + "'", null);
    }
    public void release() {
    }

    public void deleteMapping(long taskId) {
        database.delete("WorkflowCurrentTaskMapHandler", "taskid= '" + taskId + "'", null);
    }

    public WorkflowTaskMapStore open() {
        database = dbHelper.getWritableDatabase();
        return this;
    }
}
