/*
 * Rebuilds formsTable through a temporary copy so it ends with exactly the seventeen listed
 * columns, then marks every form with INLINE_MODE_STATUS 1. The data makes a round trip:
 * formsTable to newformsTable, drop, recreate, back to formsTable, then the temporary table is
 * dropped. FORM_ID values travel with the rows, so other tables that point at a form by FORM_ID
 * still match after the rebuild.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class FormsTableMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) {
        rebuildFormsTable(database);
    }

    // copies the forms into a temporary table, recreates formsTable and copies them back
    private void rebuildFormsTable(SQLiteDatabase db) {
        // The name is fixed, so the CREATE below fails if a table of this name already exists.
        String tempTable = "newformsTable";
        // This schema matches the final one created after the drop. Both must list the same
        // columns and types, because the two copies move data by column name between them.
        db.execSQL("CREATE TABLE " + tempTable + " (" +
                "FORM_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "FORM_NAME" + " TEXT NOT NULL, " +
                "FORM_TYPE" + " TEXT NOT NULL, " +
                "APP_ID" + " INTEGER, " +
                "TRACK_ASSET_ID" + " INTEGER, " +
                "KEY_ICON" + " TEXT, " +
                "FORM_FIELD_JSON" + " TEXT, " +
                "OBJECT_VALUE_TITLE" + " TEXT, " +
                "OBJECT_VALUE_SUBTITLE" + " TEXT, " +
                "OBJECT_VALUE_SUBTITLE_FORMAT" + " TEXT, " +
                "OBJECT_VALUE_PICTURE" + " TEXT, " +
                "OBJECT_VALUE_LOCATION" + " TEXT, " +
                "KEY_PARENT_FORM_ID" + " NUMERIC, " +
                "KEY_ACTION_VERB" + " TEXT, " +
                "KEY_BADGE_COUNT" + " INTEGER," +
                "INLINE_MODE_STATUS" + " INTEGER DEFAULT 1," +
                "HIDE" + " Integer DEFAULT 0, " +
                " FOREIGN KEY(" + "APP_ID" + ") REFERENCES " +
                "appsTable" + "(" + "KEY_ID" + ") ON DELETE CASCADE" + ");");
        // The SELECT names all seventeen columns, so the old formsTable must already have each
        // one, including INLINE_MODE_STATUS and HIDE, or the statement fails. Any other column it
        // has, such as FORM_SCRIPT, the custom label columns or the report template columns, is
        // left out here and lost at the drop below. A row with NULL FORM_NAME or FORM_TYPE breaks
        // the NOT NULL rules and stops the copy.
        db.execSQL("INSERT INTO " + tempTable + " (" +
                "FORM_ID" + " , " +
                "FORM_NAME" + " , " +
                "FORM_TYPE" + " , " +
                "APP_ID" + " , " +
                "TRACK_ASSET_ID" + " , " +
                "KEY_ICON" + " , " +
                "FORM_FIELD_JSON" + " , " +
                "OBJECT_VALUE_TITLE" + " , " +
                "OBJECT_VALUE_SUBTITLE" + " , " +
                "OBJECT_VALUE_SUBTITLE_FORMAT" + " , " +
                "OBJECT_VALUE_PICTURE" + " , " +
                "OBJECT_VALUE_LOCATION" + " , " +
                "KEY_PARENT_FORM_ID" + " , " +
                "KEY_ACTION_VERB" + " , " +
                "KEY_BADGE_COUNT" + " ," +
                "INLINE_MODE_STATUS" + " ," +
                "HIDE" +
                ") SELECT " +
                "FORM_ID" + " , " +
                "FORM_NAME" + " , " +
                "FORM_TYPE" + " , " +
                "APP_ID" + " , " +
                "TRACK_ASSET_ID" + " , " +
                "KEY_ICON" + " , " +
                "FORM_FIELD_JSON" + " , " +
                "OBJECT_VALUE_TITLE" + " , " +
                "OBJECT_VALUE_SUBTITLE" + " , " +
                "OBJECT_VALUE_SUBTITLE_FORMAT" + " , " +
                "OBJECT_VALUE_PICTURE" + " , " +
                "OBJECT_VALUE_LOCATION" + " , " +
                "KEY_PARENT_FORM_ID" + " , " +
                "KEY_ACTION_VERB" + " , " +
                "KEY_BADGE_COUNT" + " ," +
                "INLINE_MODE_STATUS" + " ," +
                "HIDE" +
                " FROM " + "formsTable" + ";");
        // The table is dropped only after every row is in the temporary table.
        db.execSQL("DROP TABLE " + "formsTable" + ";");
        // This uses the same definition as the temporary table; APP_ID keeps its cascading foreign
        // key to appsTable, so deleting an app deletes its forms.
        db.execSQL("CREATE TABLE " + "formsTable" + " (" +
                "FORM_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "FORM_NAME" + " TEXT NOT NULL, " +
                "FORM_TYPE" + " TEXT NOT NULL, " +
                "APP_ID" + " INTEGER, " +
                "TRACK_ASSET_ID" + " INTEGER, " +
                "KEY_ICON" + " TEXT, " +
                "FORM_FIELD_JSON" + " TEXT, " +
                "OBJECT_VALUE_TITLE" + " TEXT, " +
                "OBJECT_VALUE_SUBTITLE" + " TEXT, " +
                "OBJECT_VALUE_SUBTITLE_FORMAT" + " TEXT, " +
                "OBJECT_VALUE_PICTURE" + " TEXT, " +
                "OBJECT_VALUE_LOCATION" + " TEXT, " +
                "KEY_PARENT_FORM_ID" + " NUMERIC, " +
                "KEY_ACTION_VERB" + " TEXT, " +
                "KEY_BADGE_COUNT" + " INTEGER," +
                "INLINE_MODE_STATUS" + " INTEGER DEFAULT 1," +
                "HIDE" + " Integer DEFAULT 0, " +
                " FOREIGN KEY(" + "APP_ID" + ") REFERENCES " +
                "appsTable" + "(" + "KEY_ID" + ") ON DELETE CASCADE" + ");");
        // Copying FORM_ID back explicitly keeps each form's id, and forms inserted later get
        // AUTOINCREMENT ids above the largest copied one.
        db.execSQL("INSERT INTO " + "formsTable" + " (" +
                "FORM_ID" + " , " +
                "FORM_NAME" + " , " +
                "FORM_TYPE" + " , " +
                "APP_ID" + " , " +
                "TRACK_ASSET_ID" + " , " +
                "KEY_ICON" + " , " +
                "FORM_FIELD_JSON" + " , " +
                "OBJECT_VALUE_TITLE" + " , " +
                "OBJECT_VALUE_SUBTITLE" + " , " +
                "OBJECT_VALUE_SUBTITLE_FORMAT" + " , " +
                "OBJECT_VALUE_PICTURE" + " , " +
                "OBJECT_VALUE_LOCATION" + " , " +
                "KEY_PARENT_FORM_ID" + " , " +
                "KEY_ACTION_VERB" + " , " +
                "KEY_BADGE_COUNT" + " ," +
                "INLINE_MODE_STATUS" + " ," +
                "HIDE" +
                ") SELECT " +
                "FORM_ID" + " , " +
                "FORM_NAME" + " , " +
                "FORM_TYPE" + " , " +
                "APP_ID" + " , " +
                "TRACK_ASSET_ID" + " , " +
                "KEY_ICON" + " , " +
                "FORM_FIELD_JSON" + " , " +
                "OBJECT_VALUE_TITLE" + " , " +
                "OBJECT_VALUE_SUBTITLE" + " , " +
                "OBJECT_VALUE_SUBTITLE_FORMAT" + " , " +
                "OBJECT_VALUE_PICTURE" + " , " +
                "OBJECT_VALUE_LOCATION" + " , " +
                "KEY_PARENT_FORM_ID" + " , " +
                "KEY_ACTION_VERB" + " , " +
                "KEY_BADGE_COUNT" + " ," +
                "INLINE_MODE_STATUS" + " ," +
                "HIDE" +
                " FROM " + tempTable + ";");
        // Removes the temporary copy once its rows are back in formsTable.
        db.execSQL("DROP TABLE " + tempTable + ";");
        // This applies to every row whatever its copied value, so a form stored with 0 ends with
        // 1; forms added later get 1 from the column default.
        db.execSQL("UPDATE " + "formsTable" + " SET " + "INLINE_MODE_STATUS" + " = 1;");
    }

}
