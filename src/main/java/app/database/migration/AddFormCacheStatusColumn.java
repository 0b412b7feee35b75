/*
 * Adds the integer column FORM_CACHE_STATUS to formsTable through a private helper; every form row
 * already present receives the default 0.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddFormCacheStatusColumn implements Migration {

    private void addFormCacheStatus(SQLiteDatabase database){
        database.execSQL("ALTER TABLE formsTable ADD FORM_CACHE_STATUS INTEGER DEFAULT 0");
    }


    @Override
    public void migrate(SQLiteDatabase database) {
        addFormCacheStatus(database);
    }
}
