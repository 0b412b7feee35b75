/*
 * Creates WorkflowCurrentTaskMapHandler and seeds it from WorkFlowInstanceTable, copying each
 * instance's current task id, instance id, guid and status into one new row.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CreateCurrentTaskMap implements Migration{

    private void createCurrentTaskMap(SQLiteDatabase database){
        String CREATE_CURRENT_TASK_MAP = "CREATE TABLE IF NOT EXISTS WorkflowCurrentTaskMapHandler (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "workflowinstance_guid TEXT, " +
                "workflowinstanceid INTEGER, " +
                "taskid INTEGER, " +
                "status TEXT " +
                " );";

        database.execSQL(CREATE_CURRENT_TASK_MAP);

        // The INSERT runs even when the table already existed, so repeating the migration appends
        // another row per workflow instance; id is assigned by AUTOINCREMENT, not copied.
        String FILL_CURRENT_TASK_MAP_TABLE= "INSERT INTO WorkflowCurrentTaskMapHandler" +
                " (taskid,workflowinstanceid,workflowinstance_guid,status) " +
                "SELECT CURRENT_TASK_ID,WORKFLOW_INSTANCE_ID,guid,KEY_STATUS FROM WorkFlowInstanceTable";
        // The column lists pair by position, so CURRENT_TASK_ID lands in taskid and KEY_STATUS in
        // status.
        database.execSQL(FILL_CURRENT_TASK_MAP_TABLE);
    }


    @Override
    public void migrate(SQLiteDatabase database) {
        createCurrentTaskMap(database);
    }
}
