/*
 * Moves every row of FormObjectsTable into AssetFormObjectsTable, clears the status of the moved
 * rows, and drops the old table. It then rebuilds TaskTable so that TRACKING_FORM_OBJECT_ID gets a
 * cascading foreign key to ASSET_FORM_OBJECT_UID. Last, it adds a unique index on that UID. The
 * statements run in a fixed order: the status update still reads FormObjectsTable, and the task
 * copy reads TaskTable before that table is dropped.
 */
package app.database.migration;

import android.database.sqlite.SQLiteDatabase;

public class AssetFormObjectsFromFormObjectsMigration implements Migration {

    @Override
    public void migrate(SQLiteDatabase database) {
        // Values pair with target columns by position, so FORM_OBJECT_ID fills
        // ASSET_FORM_OBJECT_UID and FIELD_JSON fills FIELD_VALUE_JSON. OR REPLACE means that a
        // source row clashing with a unique key already in the target replaces that target row
        // instead of aborting the migration.
        database.execSQL("INSERT OR REPLACE INTO " + "AssetFormObjectsTable" +" ("+
                "ASSET_FORM_OBJECT_UID" + ", "+
                "ASSET_FORM_OBJECT_TITLE" + ", "+
                "ASSET_FORM_OBJECT_SUBTITLE" + ", "+
                "ASSET_FORM_ID" + ", "+
                "FIELD_VALUE_JSON" + ", "+
                "KEY_LONGITUDE" + ", "+
                "ASSET_FORM_OBJECT_FIELD_JSON" + " "+
                ") SELECT "+

                "FORM_OBJECT_ID, FORM_OBJECT_TITLE, FORM_OBJECT_SUBTITLE, FORM_ID, FIELD_JSON, KEY_LONGITUDE, KEY_LATTITUDE"+

                " FROM "+ "FormObjectsTable"
        );

        // This must run before the drop below, because its subquery reads the UIDs from
        // FormObjectsTable. Rows already in AssetFormObjectsTable with other UIDs keep their
        // status.
        database.execSQL("UPDATE "+ "AssetFormObjectsTable" + " SET KEY_STATUS= NULL "+
                " WHERE ASSET_FORM_OBJECT_UID  IN ( SELECT FORM_OBJECT_ID FROM "+ "FormObjectsTable" +")");
        database.execSQL("DROP TABLE IF EXISTS "+ "FormObjectsTable");

        // SQLite's ALTER TABLE cannot add a constraint to an existing column, so the task table is
        // built under a new name, filled, and swapped in. The old TaskTable must already have
        // every listed column, including the assignment and rejection ones, or the copy fails.
        database.execSQL( "CREATE TABLE newTaskTable (" +
                "TASK_ID" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                "NAME" + " TEXT, " +
                "USER" + " TEXT, " +
                "WORKFLOW_INSTANCE" + " INTEGER, " +
                "TRACKING_FORM_OBJECT_ID" + " TEXT, " +
                "UPDATED_DATE" + " TEXT, " +
                "FORM_ID" + " INTEGER, " +
                "KEY_STATUS" + " TEXT, " +
                "TRACKING_ACTION_VERB" + " TEXT," +
                "TASK_TYPE" + " TEXT NULL, " +
                "TASK_DESCRIPTION" + " TEXT NULL, " +
                "IS_REJECTABLE" + " INTEGER DEFAULT 0, " +
                "assignedById" + " TEXT NULL, " +
                "assignedBy" + " TEXT NULL, " +
                "rejectedById" + " TEXT NULL, " +
                "rejectedBy" + " TEXT NULL, " +
                "rejectionComments" + " TEXT NULL, " +
                "createdDate" + " TEXT NULL, " +
                "FOREIGN KEY(" + "WORKFLOW_INSTANCE" + ") REFERENCES " + "WorkFlowInstanceTable" + "(" + "WORKFLOW_INSTANCE_ID" + ") ON DELETE CASCADE, " +
                "FOREIGN KEY(" + "FORM_ID" + ") REFERENCES " + "formsTable" + "(" + "FORM_ID" + ") ON DELETE CASCADE, " +
                "FOREIGN KEY(" + "TRACKING_FORM_OBJECT_ID" + ") REFERENCES " + "AssetFormObjectsTable" + "(" + "ASSET_FORM_OBJECT_UID" + ") ON DELETE CASCADE" +
                ");");
        // TASK_ID is copied so task ids survive the rebuild; columns not listed here (the task
        // data JSON) are not carried over.
        database.execSQL("INSERT INTO newTaskTable (" +
                "TASK_ID" + "," +
                "NAME" + ", " +
                "USER" + ", " +
                "WORKFLOW_INSTANCE" + ", " +
                "TRACKING_FORM_OBJECT_ID" + ", " +
                "UPDATED_DATE" + " , " +
                "FORM_ID" + " , " +
                "KEY_STATUS" + " , " +
                "TRACKING_ACTION_VERB" + " ," +
                "TASK_TYPE" + ", " +
                "TASK_DESCRIPTION" + ", " +
                "IS_REJECTABLE" + ", " +
                "assignedById, assignedBy, rejectedById, rejectedBy, rejectionComments, createdDate" +
                ") SELECT " +
                "TASK_ID" + "," +
                "NAME" + ", " +
                "USER" + ", " +
                "WORKFLOW_INSTANCE" + ", " +
                "TRACKING_FORM_OBJECT_ID" + ", " +
                "UPDATED_DATE" + " , " +
                "FORM_ID" + " , " +
                "KEY_STATUS" + " , " +
                "TRACKING_ACTION_VERB" + " ," +
                "TASK_TYPE" + ", " +
                "TASK_DESCRIPTION" + ", " +
                "IS_REJECTABLE" + ", " +
                "assignedById, assignedBy, rejectedById, rejectedBy, rejectionComments, createdDate" +
                " FROM " + "TaskTable");
        // The old table is dropped only after its rows are copied, and the rename then gives the
        // new schema the name the other migrations use.
        database.execSQL("DROP TABLE " + "TaskTable");
        database.execSQL("ALTER TABLE newTaskTable RENAME TO " + "TaskTable");
        // This gives ASSET_FORM_OBJECT_UID the unique index SQLite needs for it to act as the
        // parent key of the task table's new reference. It fails if an index of this name already
        // exists or if two rows share a UID.
        database.execSQL("CREATE UNIQUE INDEX uk_afo_uid_index ON AssetFormObjectsTable(ASSET_FORM_OBJECT_UID)");
    }
}
