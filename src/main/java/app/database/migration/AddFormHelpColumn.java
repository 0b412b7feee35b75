/*
 * Adds the text column FORM_HELP to formsTable; rows present before the migration hold the empty
 * string, not NULL.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddFormHelpColumn implements Migration {
    private void addFormHelp(SQLiteDatabase database){
        database.execSQL("ALTER TABLE formsTable ADD FORM_HELP TEXT DEFAULT ''");
    }
    @Override
    public void migrate(SQLiteDatabase database) {
        addFormHelp(database);
    }
}
