/*
 * Adds an integer HIDE column to formsTable; every existing form reads 0 through the column
 * default.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class HideColumnMigration implements Migration{

    @Override
    public void migrate(SQLiteDatabase db) {
        addHideColumn(db);
    }

    private void addHideColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE "+ "formsTable" +" ADD "+ "HIDE"+" Integer DEFAULT 0");

    }

}
