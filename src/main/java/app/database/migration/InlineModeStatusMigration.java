/*
 * Adds INLINE_MODE_STATUS to formsTable as an integer column; existing forms read 0 through its
 * default.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class InlineModeStatusMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE "+ "formsTable" +" ADD "+"INLINE_MODE_STATUS"+" INTEGER DEFAULT 0");
    }
}
