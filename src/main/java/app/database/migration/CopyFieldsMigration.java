/*
 * Adds a COPY_FIELDS text column to AssetFormObjectsTable, where existing objects read an empty
 * string through the column default.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CopyFieldsMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) {
        addCopyFieldsColumn(db);
    }

    private void addCopyFieldsColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "AssetFormObjectsTable" + " ADD " + "COPY_FIELDS" + " Text DEFAULT ''");
    }
}
