package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.db2.DataStore;

/**
 * Entry point to the local databases outside the DAOs. migrate() opens the app database, which
 * runs any pending schema step of DataStore.DatabaseHelper now rather than on the first query.
 * saveEvent() keeps analytics events, one JSON text per row, in their own database file so the
 * app database schema and its wipes (DataStore.clearAllTables) do not touch them.
 */
public class DatabaseMigrator {

    private final Context context;

    public DatabaseMigrator(Context context) {
        this.context = context;
    }

    /**
     * Opens the app database; SQLiteOpenHelper runs onCreate or onUpgrade during the open. Throws
     * SQLiteCantOpenDatabaseException when the file cannot be opened.
     */
    public void migrate() {
        DataStore.DatabaseHelper.getInstance().ensureOpen();
    }

    /**
     * Stores one analytics event with the time it was saved. Returns the new row id, or -1 when
     * the insert fails.
     */
    public long saveEvent(String eventJson) {
        SQLiteDatabase db = EventsHelper.getInstance(context).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("EVENT_JSON", eventJson);
        values.put("CREATED_DATE", System.currentTimeMillis());
        return db.insert("AnalyticsEventsTable", null, values);
    }

    /**
     * Process-wide helper of the analytics events database.
     */
    static class EventsHelper extends SQLiteOpenHelper {

        private static EventsHelper instance;

        private EventsHelper(Context context) {
            super(context.getApplicationContext(), "analyticsEvents.db", null, 1);
        }

        static synchronized EventsHelper getInstance(Context context) {
            if (instance == null) {
                instance = new EventsHelper(context);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE AnalyticsEventsTable (" +
                    "EVENT_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "EVENT_JSON TEXT NOT NULL, " +
                    "CREATED_DATE INTEGER" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Events are only a local log, so a newer schema starts from an empty table.
            db.execSQL("DROP TABLE IF EXISTS AnalyticsEventsTable");
            onCreate(db);
        }
    }
}
