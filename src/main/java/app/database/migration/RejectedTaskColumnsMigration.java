/*
 * Adds REJECTED_SOURCE_TASK_ID, REJECTED_TASK_ID and rejectedByName text columns to TaskTable;
 * each existing task reads an empty string in all three rather than NULL.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class RejectedTaskColumnsMigration implements Migration {
    @Override
    public void migrate(SQLiteDatabase db) {
        addRejectedTaskColumns(db);
    }

    private void addRejectedTaskColumns(SQLiteDatabase db) {

        db.execSQL("ALTER TABLE "+ "TaskTable" +" ADD "+ "REJECTED_SOURCE_TASK_ID"+" Text DEFAULT ''");
        db.execSQL("ALTER TABLE "+ "TaskTable" +" ADD "+ "REJECTED_TASK_ID"+" Text DEFAULT ''");
        db.execSQL("ALTER TABLE "+ "TaskTable" +" ADD "+ "rejectedByName"+" Text DEFAULT ''");
    }

}
