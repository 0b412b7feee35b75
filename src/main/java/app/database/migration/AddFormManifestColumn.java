/*
 * Adds the text column FORM_MANIFEST to formsTable, filling existing rows with the empty-string
 * default through a single ALTER TABLE.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddFormManifestColumn implements Migration{

    private void addFormManifest(SQLiteDatabase database){
        database.execSQL("ALTER TABLE formsTable ADD FORM_MANIFEST TEXT DEFAULT ''");
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        addFormManifest(database);
    }
}
