/*
 * Creates FormSearchableHandler, a table with no declared primary key, so identical form_id and
 * app_id pairs can be stored more than once.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CreateFormSearchable implements Migration{

    private void createFormSearchable(SQLiteDatabase database){
        // IF NOT EXISTS makes this a no-op when the table is already present, leaving its rows
        // untouched.
        String CREATE_FORM_SEARCHABLE = "CREATE TABLE IF NOT EXISTS FormSearchableHandler (" +
                "form_id TEXT, " +
                "app_id INTEGER, " +
                "identifiers INTEGER " +
                " );";
        database.execSQL(CREATE_FORM_SEARCHABLE);
    }
    @Override
    public void migrate(SQLiteDatabase database) {
        createFormSearchable(database);
    }
}
