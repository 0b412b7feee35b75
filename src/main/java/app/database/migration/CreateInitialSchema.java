/*
 * Builds the first version of the local schema: seven tables for apps, forms, form objects, asset
 * form objects, tasks, workflow instances and notifications. migrate executes one CREATE TABLE per
 * static string constant; the constants are set when the class is initialized, so declaring them
 * after migrate makes no difference. None of the statements uses IF NOT EXISTS, so the database
 * must not already hold any of these tables, or execSQL throws.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class CreateInitialSchema implements Migration
{

    @Override
    public void migrate(SQLiteDatabase database)
    {
        // Tables that reference formsTable are created before it; SQLite accepts a foreign key to
        // a table that does not exist yet and only resolves it when rows are written.
        database.execSQL(CREATE_APPS_TABLE);
        database.execSQL(CREATE_ASSET_FORM_OBJECTS_TABLE);
        database.execSQL(CREATE_FORM_OBJECTS_TABLE);
        database.execSQL(CREATE_FORMS_TABLE);
        database.execSQL(CREATE_TASK_TABLE);
        database.execSQL(CREATE_WORKFLOW_INSTANCE_TABLE);
        database.execSQL(CREATE_NOTIFICATION_TABLE);
    }

    /**
     * KEY_ID is the parent key for formsTable.APP_ID. APP_TITLE, APP_VERSION and KEY_BADGE_COUNT
     * are NOT NULL without defaults, so every insert must supply them; appVersionStatus falls back
     * to 'P'.
     */
    private static final String CREATE_APPS_TABLE =
            "CREATE TABLE appsTable (" +
                    "KEY_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "APP_TITLE TEXT NOT NULL, " +
                    "APP_VERSION TEXT NOT NULL, " +
                    "KEY_DESCRIPTION TEXT, " +
                    "KEY_ICON TEXT, " +
                    "KEY_OWNER TEXT, " +
                    "KEY_VIDEO_URL TEXT, " +
                    "CREATE_RIGHT INTEGER, " +
                    "appVersionStatus TEXT DEFAULT \'P\', " +
                    "KEY_BADGE_COUNT INTEGER NOT NULL" +
                    ");";

    /**
     * Each row links through ASSET_FORM_ID to a form, and ASSET_FORM_OBJECT_UID is required; with
     * foreign keys enabled on the connection, deleting that form deletes these rows too.
     */
    private static final String CREATE_ASSET_FORM_OBJECTS_TABLE =
            "CREATE TABLE AssetFormObjectsTable ( " +
                    "ASSET_FORM_OBJECT_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ASSET_FORM_OBJECT_UID TEXT NOT NULL, " +
                    "ASSET_FORM_OBJECT_TITLE TEXT, " +
                    "ASSET_FORM_OBJECT_SUBTITLE TEXT, " +
                    "ASSET_FORM_ID INTEGER, " +
                    "FIELD_VALUE_JSON TEXT, " +
                    "KEY_LONGITUDE DOUBLE, " +
                    "ASSET_FORM_OBJECT_FIELD_JSON DOUBLE, " +
                    "KEY_STATUS TEXT, " +

                    "FOREIGN KEY(ASSET_FORM_ID) REFERENCES " +
                    "formsTable(FORM_ID) ON DELETE CASCADE" +
                    " );";

    /**
     * FORM_OBJECT_ID is a TEXT primary key, so the caller supplies it;
     * TaskTable.TRACKING_FORM_OBJECT_ID points here, and deleting an object cascades to its tasks.
     */
    private static final String CREATE_FORM_OBJECTS_TABLE =
            "CREATE TABLE FormObjectsTable (" +
                    "FORM_OBJECT_ID TEXT PRIMARY KEY, " +
                    "FORM_OBJECT_TITLE TEXT, " +
                    "FORM_OBJECT_SUBTITLE TEXT, " +
                    "FORM_ID INTEGER, " +
                    "FIELD_JSON TEXT, " +
                    "KEY_LONGITUDE DOUBLE, " +
                    "KEY_LATTITUDE DOUBLE, " +
                    "TRACK_ASSET_OBJECT_ID TEXT, " +

                    "FOREIGN KEY(FORM_ID) REFERENCES " +
                    "formsTable(FORM_ID) ON DELETE CASCADE" +
                    " );";

    /**
     * Parent of AssetFormObjectsTable, FormObjectsTable and TaskTable through FORM_ID, and child
     * of appsTable through APP_ID; with foreign keys on, deleting one app removes its forms and,
     * in turn, their objects and tasks.
     */
    private static final String CREATE_FORMS_TABLE =
            "CREATE TABLE formsTable (" +
                    "FORM_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "FORM_NAME TEXT NOT NULL, " +
                    "FORM_TYPE TEXT NOT NULL, " +
                    "APP_ID INTEGER, " +
                    "TRACK_ASSET_ID INTEGER, " +
                    "KEY_ICON TEXT, " +
                    "FORM_FIELD_JSON TEXT, " +
                    "OBJECT_VALUE_TITLE TEXT, " +
                    "OBJECT_VALUE_SUBTITLE TEXT, " +
                    "OBJECT_VALUE_SUBTITLE_FORMAT TEXT, " +
                    "OBJECT_VALUE_PICTURE TEXT, " +
                    "OBJECT_VALUE_LOCATION TEXT, " +
                    "KEY_PARENT_FORM_ID NUMERIC, " +
                    "KEY_ACTION_VERB TEXT, " +
                    "KEY_BADGE_COUNT INTEGER, " +

                    "FOREIGN KEY(APP_ID) REFERENCES " +
                    "appsTable(KEY_ID) ON DELETE CASCADE" +
                    ");";

    /**
     * A task belongs to a workflow instance, a form and a form object; removing any of those
     * parents cascades to the task when foreign key enforcement is on. IS_REJECTABLE is 0 unless
     * set.
     */
    private static final String CREATE_TASK_TABLE =
            "CREATE TABLE TaskTable (TASK_ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "NAME TEXT, " +
                    "USER TEXT, " +
                    "WORKFLOW_INSTANCE INTEGER, " +
                    "TRACKING_FORM_OBJECT_ID TEXT, " +
                    "UPDATED_DATE TEXT, " +
                    "FORM_ID INTEGER, " +
                    "KEY_STATUS TEXT, " +
                    "TRACKING_ACTION_VERB TEXT," +
                    "TASK_TYPE TEXT NULL, " +
                    "TASK_DESCRIPTION TEXT NULL, " +
                    "IS_REJECTABLE INTEGER DEFAULT 0," +
                    "TASK_DATA_JSON TEXT NULL, " +

                    " FOREIGN KEY(WORKFLOW_INSTANCE) REFERENCES " +
                    "WorkFlowInstanceTable(WORKFLOW_INSTANCE_ID) ON DELETE CASCADE," +
                    " FOREIGN KEY(FORM_ID) REFERENCES " +
                    "formsTable(FORM_ID) ON DELETE CASCADE," +
                    " FOREIGN KEY(TRACKING_FORM_OBJECT_ID) REFERENCES " +
                    "FormObjectsTable(FORM_OBJECT_ID) ON DELETE CASCADE" +
                    ");";

    /**
     * CURRENT_TASK_ID is a plain integer with no foreign key, so its value is not checked against
     * TaskTable.
     */
    private static final String CREATE_WORKFLOW_INSTANCE_TABLE =
            "CREATE TABLE WorkFlowInstanceTable (" +
                    "WORKFLOW_INSTANCE_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "CURRENT_TASK_ID INTEGER, " +
                    "ASSET_FORM_OBJECT_ID TEXT, " +
                    "KEY_STATUS TEXT " +
                    ");";

    /**
     * The composite primary key allows one notification per app and type: a second insert with
     * NOTIFICATION_APP_ID 3 and NOTIFICATION_TYPE 1 conflicts with the first unless the insert
     * names a conflict strategy.
     */
    private static final String CREATE_NOTIFICATION_TABLE =
            "CREATE TABLE NotificationTable (" +
                    "NOTIFICATION_TITLE TEXT, " +
                    "NOTIFICATION_DESCRIPTION TEXT, " +
                    "NOTIFICATION_TYPE INTEGER, " +
                    "NOTIFICATION_IDENTIFIER TEXT, " +
                    "NOTIFICATION_APP_ID INTEGER, " +
                    "NOTIFICATION_DATE TEXT, " +
                    "NOTIFICATION_STATUS TEXT," +

                    "PRIMARY KEY(NOTIFICATION_APP_ID,NOTIFICATION_TYPE)" +
                    ");";
}
