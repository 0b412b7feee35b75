/*
 * Adds a nullable text column theme to appsTable; existing rows read NULL there.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddAppThemeColumn implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE appsTable ADD theme TEXT NULL");
    }
}
