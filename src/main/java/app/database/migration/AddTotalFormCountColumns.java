/*
 * Adds two NOT NULL columns to appsTable, total_form_count and app_download_status; existing rows
 * receive -1 and 'not_downloaded'.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddTotalFormCountColumns implements Migration{
    private void addTotalFormCount(SQLiteDatabase database){
        // SQLite rejects adding a NOT NULL column without a non-NULL default, so the DEFAULT
        // clauses are required here.
        database.execSQL("ALTER TABLE appsTable ADD total_form_count Integer NOT NULL DEFAULT -1");
        database.execSQL("ALTER TABLE appsTable ADD app_download_status TEXT NOT NULL DEFAULT 'not_downloaded'");
    }
    @Override
    public void migrate(SQLiteDatabase database) {
        addTotalFormCount(database);
    }
}
