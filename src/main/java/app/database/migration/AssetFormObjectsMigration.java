/*
 * Rebuilds AssetFormObjectsTable with a nullable KEY_PARENT_ASSET_OBJECT_UID column that
 * references another row's UID, copies every existing row across, then adds a nullable PICTURE_URI
 * column. Each existing object ends with no parent and no picture.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AssetFormObjectsMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) {
        // rebuild the table to add the parent object column with its foreign key
        database.execSQL("CREATE TABLE newAssetFormObjectsTable ( " +
                "ASSET_FORM_OBJECT_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                "ASSET_FORM_OBJECT_UID" + " TEXT NOT NULL, "+
                "ASSET_FORM_OBJECT_TITLE" + " TEXT, "+
                "ASSET_FORM_OBJECT_SUBTITLE" + " TEXT, "+
                "ASSET_FORM_ID" + " INTEGER, "+
                "FIELD_VALUE_JSON" + " TEXT, "+
                "KEY_LONGITUDE" + " DOUBLE, "+
                "ASSET_FORM_OBJECT_FIELD_JSON" + " DOUBLE, "+
                "KEY_STATUS" + " TEXT,"+
                "KEY_PARENT_ASSET_OBJECT_UID" + " TEXT NULL, "+
                " UNIQUE("  + "ASSET_FORM_OBJECT_UID" + "), "+
                "FOREIGN KEY("+ "ASSET_FORM_ID" +") REFERENCES "+ "formsTable" +"("+ "FORM_ID" +") ON DELETE CASCADE, "+
                "FOREIGN KEY("+ "KEY_PARENT_ASSET_OBJECT_UID" +") REFERENCES "+ "AssetFormObjectsTable" +"("+ "ASSET_FORM_OBJECT_UID" +") ON DELETE CASCADE "+
                ");");

        // Row ids and UIDs are copied unchanged, so references to them still match; the parent
        // column is not listed and stays NULL. A source row with a NULL UID, or two rows sharing a
        // UID, make this insert fail under the new NOT NULL and UNIQUE rules.
        database.execSQL("INSERT INTO newAssetFormObjectsTable (" +
                "ASSET_FORM_OBJECT_ID" + ", "+
                "ASSET_FORM_OBJECT_UID" + ", "+
                "ASSET_FORM_OBJECT_TITLE" + ", "+
                "ASSET_FORM_OBJECT_SUBTITLE" + ", "+
                "ASSET_FORM_ID" + ", "+
                "FIELD_VALUE_JSON" + ", "+
                "KEY_LONGITUDE" + ", "+
                "ASSET_FORM_OBJECT_FIELD_JSON" + ", "+
                "KEY_STATUS"+
                ") SELECT "+
                "ASSET_FORM_OBJECT_ID" + ", "+
                "ASSET_FORM_OBJECT_UID" + ", "+
                "ASSET_FORM_OBJECT_TITLE" + ", "+
                "ASSET_FORM_OBJECT_SUBTITLE" + ", "+
                "ASSET_FORM_ID" + ", "+
                "FIELD_VALUE_JSON" + ", "+
                "KEY_LONGITUDE" + ", "+
                "ASSET_FORM_OBJECT_FIELD_JSON" + ", "+
                "KEY_STATUS"+
                " FROM "+ "AssetFormObjectsTable");

        database.execSQL("DROP TABLE "+ "AssetFormObjectsTable");

        // The parent key names AssetFormObjectsTable, so once this table takes that name the key
        // refers to its own rows.
        database.execSQL("ALTER TABLE newAssetFormObjectsTable RENAME TO "+ "AssetFormObjectsTable");

        // This runs on the renamed table, so existing rows read NULL in the new column.
        database.execSQL("ALTER TABLE "+ "AssetFormObjectsTable" +" ADD "+ "PICTURE_URI"+" TEXT NULL");
    }
}
