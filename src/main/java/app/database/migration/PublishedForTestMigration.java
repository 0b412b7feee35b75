/*
 * Adds an integer publishedForTestCount column to appsTable; existing apps read 0 through its
 * default.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class PublishedForTestMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE appsTable ADD " + "publishedForTestCount" + " INTEGER DEFAULT 0");

    }
}
