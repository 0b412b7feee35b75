/*
 * Adds ASSIGNMENT_STATUS to TaskTable as an integer column; existing tasks read 0 through the
 * column default.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AssignmentStatusMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) {
        addAssignmentStatusColumn(db);
    }

    private void addAssignmentStatusColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "TaskTable" + " ADD " + "ASSIGNMENT_STATUS" + " Integer DEFAULT 0");
    }
}
