/*
 * Adds the integer column ASSET_FORM_ID to GlobalTaskCountsTable, which must already exist or
 * execSQL throws; existing rows receive 0.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddAssetFormIdColumn implements Migration{

    private void addAssetFormId(SQLiteDatabase database){
        database.execSQL("ALTER TABLE GlobalTaskCountsTable ADD ASSET_FORM_ID INTEGER DEFAULT 0");
    }

    @Override
    public void migrate(SQLiteDatabase database) {
        addAssetFormId(database);
    }
}
