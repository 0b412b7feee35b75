/*
 * Creates RepopulateWidgetValueTable, which stores one text VALUE per IDENTIFIER within an app.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class RepopulateWidgetValueTableMigration implements Migration{

    public void createRepopulateWidgetValueTable(SQLiteDatabase db){
        StringBuilder createTableQueryBuilder = new StringBuilder();
        // The primary key is the pair APP_ID and IDENTIFIER, so a second row with the same pair is
        // rejected even if FORM_ID differs. Rows inserted without an app id all share APP_ID 0.
        createTableQueryBuilder
                .append("CREATE TABLE ")
                .append("RepopulateWidgetValueTable")
                .append(" (")
                .append("APP_ID").append(" INTEGER DEFAULT 0, ")
                .append("IDENTIFIER").append(" TEXT NOT NULL, ")
                .append("VALUE").append(" TEXT DEFAULT NULL, ")
                .append("FORM_ID").append(" INTEGER DEFAULT 0, ")
                .append("PRIMARY KEY(")
                .append("APP_ID").append(",").append("IDENTIFIER")
                .append("));");
        db.execSQL(createTableQueryBuilder.toString());
    }

    @Override
    public void migrate(SQLiteDatabase db) {
        createRepopulateWidgetValueTable(db);
    }
}
