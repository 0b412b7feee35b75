/*
 * Creates GlobalTaskCountsTable keyed by FORM_ID, so each form has at most one count row, with
 * TASK_COUNT starting at 0.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CreateGlobalTaskCounts implements Migration {
    private void createGlobalTaskCounts(SQLiteDatabase database){

        // Without IF NOT EXISTS, execSQL throws SQLException if the table already exists, so this
        // must run only once per database.
        String CREATE_GLOBAL_TASK_COUNTS_TABLE = "CREATE TABLE GlobalTaskCountsTable (" +
                "FORM_ID INTEGER PRIMARY KEY, " +
                "APP_ID INTEGER, " +
                "TASK_COUNT INTEGER DEFAULT 0 " +
                ");";

        database.execSQL(CREATE_GLOBAL_TASK_COUNTS_TABLE);
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        createGlobalTaskCounts(database);
    }
}
