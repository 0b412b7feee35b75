/*
 * One schema step: migrate applies its changes to the given database.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public interface Migration {
    void migrate(SQLiteDatabase db);
}
