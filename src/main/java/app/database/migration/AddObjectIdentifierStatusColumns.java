/*
 * Adds three text columns, one to formsTable and two to AssetFormObjectsTable, each defaulting to
 * the empty string for existing rows.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AddObjectIdentifierStatusColumns implements Migration {
    private void addObjectIdentifierStatus(SQLiteDatabase database){
        // The statements run one by one; if a later one throws, the earlier columns stay added
        // unless the caller wraps migrate in a transaction.
        database.execSQL("ALTER TABLE formsTable ADD OBJECT_IDENTIFIER_STATUS TEXT DEFAULT ''");
        database.execSQL("ALTER TABLE AssetFormObjectsTable ADD ASSET_FORM_OBJECT_IDENTIFIER_STATUS TEXT DEFAULT ''");
        database.execSQL("ALTER TABLE AssetFormObjectsTable ADD ASSET_FORM_OBJECT_IDENTIFIER_STATUS_IMAGE TEXT DEFAULT ''");
    }
    @Override
    public void migrate(SQLiteDatabase database) {
        addObjectIdentifierStatus(database);
    }
}
