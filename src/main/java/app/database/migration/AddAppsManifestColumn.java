/*
 * Adds the text column manifest to appsTable through one ALTER TABLE; existing rows get the
 * empty-string default instead of NULL.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddAppsManifestColumn implements Migration {

    private void addAppsManifest(SQLiteDatabase database){
        database.execSQL("ALTER TABLE appsTable ADD manifest TEXT DEFAULT ''");
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        addAppsManifest(database);
    }
}
