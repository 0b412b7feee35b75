/*
 * Adds a FORM_SCRIPT text column to formsTable, with existing forms reading an empty string
 * through its default.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class FormScriptMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) {
        addFormScriptColumn(db);
    }

    private void addFormScriptColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "formsTable" + " ADD " + "FORM_SCRIPT" + " Text DEFAULT ''");
    }
}
