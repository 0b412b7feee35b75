/*
 * Rebuilds TaskTable, adds a guid column to both WorkFlowInstanceTable and TaskTable plus a
 * creationType column to TaskTable, then fills every guid. The rebuild must come first: it copies
 * only the listed columns into a new table, so any column added before it would be lost. The guid
 * columns must exist before the two fill passes run. Each pass walks all row ids of its table and
 * updates the rows one at a time with a value generated per row.
 */
package app.database.migration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.AppUtils2;

public class TaskGuidMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) {
        rebuildTaskTable(database);
        database.execSQL("ALTER TABLE " + "WorkFlowInstanceTable" + " ADD " + "guid" + " TEXT NULL");
        database.execSQL("ALTER TABLE " + "TaskTable" + " ADD " + "guid" + " TEXT NULL");
        // Existing tasks take the column default for creationType; only guid starts NULL and is
        // filled below.
        database.execSQL("ALTER TABLE " + "TaskTable" + " ADD "+"creationType"+" TEXT DEFAULT assign");

        assignWorkflowInstanceGuids(database);
        assignTaskGuids(database);
    }

    /**
     * The new table has cascading foreign keys on WORKFLOW_INSTANCE and FORM_ID only;
     * TRACKING_FORM_OBJECT_ID is a plain text column here.
     */
    private void rebuildTaskTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE newTaskTable (" +
                "TASK_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NAME" + " TEXT, " +
                "USER" + " TEXT, " +
                "WORKFLOW_INSTANCE" + " INTEGER, " +
                "TRACKING_FORM_OBJECT_ID" + " TEXT, " +
                "UPDATED_DATE" + " TEXT, " +
                "FORM_ID" + " INTEGER, " +
                "KEY_STATUS" + " TEXT, " +
                "TRACKING_ACTION_VERB" + " TEXT," +
                "TASK_TYPE" + " TEXT NULL, " +
                "TASK_DESCRIPTION" + " TEXT NULL, " +
                "IS_REJECTABLE" + " INTEGER DEFAULT 0, " +
                "assignedById" + " TEXT NULL, " +
                "assignedBy" + " TEXT NULL, " +
                "rejectedById" + " TEXT NULL, " +
                "rejectedBy" + " TEXT NULL, " +
                "rejectionComments" + " TEXT NULL, " +
                "createdDate" + " TEXT NULL, " +
                "FOREIGN KEY(" + "WORKFLOW_INSTANCE" + ") REFERENCES " + "WorkFlowInstanceTable" + "(" + "WORKFLOW_INSTANCE_ID" + ") ON DELETE CASCADE, " +
                "FOREIGN KEY(" + "FORM_ID" + ") REFERENCES " + "formsTable" + "(" + "FORM_ID" + ") ON DELETE CASCADE" +
                ");");
        // Every column of the old table is copied, so the assignment and rejection details stay.
        db.execSQL("INSERT INTO newTaskTable (" +
                "TASK_ID" + "," +
                "NAME" + ", " +
                "USER" + ", " +
                "WORKFLOW_INSTANCE" + ", " +
                "TRACKING_FORM_OBJECT_ID" + ", " +
                "UPDATED_DATE" + " , " +
                "FORM_ID" + " , " +
                "KEY_STATUS" + " , " +
                "TRACKING_ACTION_VERB" + " ," +
                "TASK_TYPE" + ", " +
                "TASK_DESCRIPTION" + ", " +
                "IS_REJECTABLE" + ", " +
                "assignedById, assignedBy, rejectedById, rejectedBy, rejectionComments, createdDate" +
                ") SELECT " +
                "TASK_ID" + "," +
                "NAME" + ", " +
                "USER" + ", " +
                "WORKFLOW_INSTANCE" + ", " +
                "TRACKING_FORM_OBJECT_ID" + ", " +
                "UPDATED_DATE" + " , " +
                "FORM_ID" + " , " +
                "KEY_STATUS" + " , " +
                "TRACKING_ACTION_VERB" + " ," +
                "TASK_TYPE" + ", " +
                "TASK_DESCRIPTION" + ", " +
                "IS_REJECTABLE" + ", " +
                "assignedById, assignedBy, rejectedById, rejectedBy, rejectionComments, createdDate" +
                " FROM " + "TaskTable");
        // TASK_ID values were copied explicitly, so each task keeps its id across the drop and
        // rename.
        db.execSQL("DROP TABLE " + "TaskTable");
        db.execSQL("ALTER TABLE newTaskTable RENAME TO " + "TaskTable");
    }
    /**
     * For example, a table with task ids 4 and 9 gets two UPDATE statements, each matched by
     * TASK_ID and each with its own value from AppUtils2.generateUuid().
     */
    private void assignTaskGuids(SQLiteDatabase db) {

        String taskId = "TASK_ID";
        String query = "SELECT " + taskId + " FROM " + "TaskTable" + " ";

        Cursor data = db.rawQuery(query, null);
        int index = data.getColumnIndex(taskId);
        while (data.moveToNext()) {
            long id = data.getLong(index);
            // rawQuery runs a statement only when its cursor is stepped, so the moveToNext below
            // is what applies this UPDATE. The cursor is then closed to release it.
            Cursor instanceCursor = db.rawQuery("UPDATE " + "TaskTable" +
                    " SET " + "guid" + "='" + AppUtils2.generateUuid() + "' WHERE " + taskId + "=" + id, null);
            instanceCursor.moveToNext();
            instanceCursor.close();
        }
        data.close();
    }

    /**
     * This follows the same pattern as the task pass, keyed by WORKFLOW_INSTANCE_ID in
     * WorkFlowInstanceTable; an empty table leaves nothing to update.
     */
    private void assignWorkflowInstanceGuids(SQLiteDatabase db) {
        String instanceId = "WORKFLOW_INSTANCE_ID";
        String query = "SELECT " + instanceId + " FROM " + "WorkFlowInstanceTable" + " ";

        Cursor data = db.rawQuery(query, null);
        int index = data.getColumnIndex(instanceId);
        while (data.moveToNext()) {
            long id = data.getLong(index);
            Cursor instanceCursor = db.rawQuery("UPDATE " + "WorkFlowInstanceTable" +
                    " SET " + "guid" + "='" + AppUtils2.generateUuid() + "' WHERE " + instanceId + "=" + id, null);
            instanceCursor.moveToNext();
            instanceCursor.close();
        }
        data.close();
    }
}
