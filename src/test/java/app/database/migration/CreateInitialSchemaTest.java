/*
 * Runs schema migrations on an in-memory SQLite database and checks their effect. The initial
 * migration alone makes seven tables. A chain of later migrations that rebuild TaskTable keeps a
 * value already stored in its rejectedBy column.
 */
package app.database.migration;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // a migration needs no app start
public class CreateInitialSchemaTest {

    @Test
    public void createsTheSevenBaseTablesOnAnEmptyDatabase() {
        // A null path gives an in-memory database, new and empty for each test.
        SQLiteDatabase db = SQLiteDatabase.create(null);

        new CreateInitialSchema().migrate(db);

        List<String> tables = new ArrayList<>();
        // Tables with the sqlite_ prefix and Android's android_metadata are left out, so only the
        // migration's tables are listed, in name order.
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? AND name NOT LIKE ? "
                + "AND name <> ? ORDER BY name", new String[]{"table", "sqlite_%", "android_metadata"})) {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        }
        assertEquals(Arrays.asList("AssetFormObjectsTable", "FormObjectsTable", "NotificationTable",
                "TaskTable", "WorkFlowInstanceTable", "appsTable", "formsTable"), tables);
    }

    @Test
    public void taskTableRebuildsKeepTheRejectionOfStoredTasks() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        new CreateInitialSchema().migrate(db);
        // The rejection migration runs first so that rejectedBy exists for the insert. The three
        // migrations after it then run over a table that already holds a row.
        new TaskRejectionMigration().migrate(db);
        db.execSQL("INSERT INTO TaskTable (TASK_ID, NAME, rejectedBy) VALUES (7, 'Inspect', 'Bob')");

        new AssetFormObjectsMigration().migrate(db);
        new AssetFormObjectsFromFormObjectsMigration().migrate(db);
        new TaskGuidMigration().migrate(db);

        try (Cursor c = db.rawQuery("SELECT rejectedBy FROM TaskTable WHERE TASK_ID = 7", null)) {
            c.moveToFirst();
            assertEquals("Bob", c.getString(0));
        }
    }
}
