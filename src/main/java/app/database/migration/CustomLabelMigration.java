/*
 * Adds title and subtitle custom label text columns to formsTable; every existing form reads an
 * empty string for both through the column defaults.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CustomLabelMigration implements Migration{

    @Override
    public void migrate(SQLiteDatabase db) {
        addCustomLabelColumns(db);
    }

    private void addCustomLabelColumns(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ "formsTable" +" ADD "+ "CUSTOM_LABEL_NAME_TITLE"+" Text DEFAULT ''");
        db.execSQL("ALTER TABLE "+ "formsTable" +" ADD "+ "CUSTOM_LABEL_NAME_SUBTITLE"+" Text DEFAULT ''");
    }
}
