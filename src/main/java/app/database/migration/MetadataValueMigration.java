/*
 * Adds a metadataValue text column to appsTable, where every existing app reads an empty string
 * through the default.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class MetadataValueMigration implements Migration{

    @Override
    public void migrate(SQLiteDatabase db) {
        addMetadataValueColumn(db);
    }

    private void addMetadataValueColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ "appsTable" +" ADD "+ "metadataValue"+" Text DEFAULT ''");

    }
}
