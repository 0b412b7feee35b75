/*
 * Adds IS_SEARCHABLE_OFFLINE to formsTable with default 0, and the text column UPATED_TIME to
 * AssetFormObjectsTable.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddSearchableOfflineColumns implements Migration{

    private void addSearchableOffline(SQLiteDatabase database){
        database.execSQL("ALTER TABLE formsTable ADD IS_SEARCHABLE_OFFLINE INTEGER DEFAULT 0");
        // The column is TEXT with a quoted default, so existing rows store the string '0', not the
        // integer 0.
        database.execSQL("ALTER TABLE AssetFormObjectsTable ADD UPATED_TIME TEXT DEFAULT '0'");
    }


    @Override
    public void migrate(SQLiteDatabase database) {
        addSearchableOffline(database);
    }
}
