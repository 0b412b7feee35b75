/*
 * Creates HostAppLogsTable, then adds an integer account_id column to appsTable whose existing
 * rows read 0.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class HostAppLogsMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase db) {
        // The CREATE has no IF NOT EXISTS, so on a database that already has this table execSQL
        // throws and the account_id column below is never added.
        createHostAppLogsTable(db);
        addAccountIdColumn(db);
    }

    private void addAccountIdColumn(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "appsTable" + " ADD " + "account_id" + " Integer DEFAULT 0");
    }

    public void createHostAppLogsTable(SQLiteDatabase db) {
        // Log rows are keyed by a text LOG_ID, and SYNCED starts at 0 for each new row unless the
        // insert sets it.
        db.execSQL("CREATE TABLE " +
                "HostAppLogsTable" + " ("+
                "LOG_ID" + " TEXT PRIMARY KEY, "+
                "SYNCED" + " INTEGER DEFAULT 0, "+
                "TITLE" + " TEXT, "+
                "SUB_TITLE" + " TEXT, "+
                "LOG_TYPE" + " TEXT, "+
                "DESCRIPTION" + " TEXT, "+
                "CREATED_DATE" + " INTEGER, "+
                "FORM_ID" + " INTEGER, "+
                "FORM_NAME" + " TEXT, "+
                "RELATED_ENTITY" + " TEXT, "+
                "RELATED_ENTITY_TYPE" + " TEXT, "+
                "APP_ID" + " INTEGER, "+
                "APP_VERSION" + " TEXT, "+
                "SUB_TYPE" + " TEXT, "+
                "ACCOUNT_ID" + " INTEGER, "+
                "APP_VERSION_STATUS" + " TEXT DEFAULT P,"+
                "USER" + " TEXT"+
                ");");
    }
}
