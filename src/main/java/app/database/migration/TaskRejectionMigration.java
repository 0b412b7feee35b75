/*
 * Adds six nullable text columns to TaskTable for assignment, rejection and creation details. It
 * then fills rejectedBy and rejectionComments from each task's TASK_DATA_JSON, using the keys "tr"
 * and "trc"; the other four new columns stay NULL.
 */
package app.database.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRejectionMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "TaskTable" + " ADD " + "assignedById" + " TEXT NULL");
        database.execSQL("ALTER TABLE " + "TaskTable" + " ADD " + "assignedBy" + " TEXT NULL");
        database.execSQL("ALTER TABLE " + "TaskTable" + " ADD " + "rejectedById" + " TEXT NULL");
        database.execSQL("ALTER TABLE " + "TaskTable" + " ADD " + "rejectedBy" + " TEXT NULL");
        database.execSQL("ALTER TABLE " + "TaskTable" + " ADD " + "rejectionComments" + " TEXT NULL");
        database.execSQL("ALTER TABLE " + "TaskTable" + " ADD " + "createdDate" + " TEXT NULL");

        // using the task data json, fill the rejected by and rejection comments columns
        String query = "SELECT " + "TASK_ID" + "," + "TASK_DATA_JSON" + " FROM " + "TaskTable";
        Cursor data = database.rawQuery(query, null);
        int idIndex = data.getColumnIndex("TASK_ID");
        int columnIdx = data.getColumnIndex("TASK_DATA_JSON");
        while (data.moveToNext()) {
            long taskId = data.getLong(idIndex);
            // If the cursor lacks TASK_DATA_JSON, every row is skipped and nothing is filled.
            if(columnIdx == -1){
                continue;
            }
            String jsonString = data.getString(columnIdx);
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // optString returns an empty string for a missing key, so {"tr":"X"} stores
                // rejectedBy as X and rejectionComments as an empty string rather than NULL.
                String rejectedBy = jsonObject.optString("tr");
                String rejectionComments = jsonObject.optString("trc");
                ContentValues cv = new ContentValues();
                cv.put("rejectedBy",rejectedBy);
                cv.put("rejectionComments",rejectionComments);
                database.update("TaskTable", cv, "TASK_ID" + " = " + taskId, null);
            } catch (JSONException e) {
                continue;
            }
        }
        data.close();
    }
}
