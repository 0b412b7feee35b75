/*
 * Exercises the local database through DatabaseHelper, the DataStore facade and model classes that
 * save themselves. It covers schema creation and the upgrade from version 12, apps and forms,
 * saved record trees and synced work orders. It also covers notifications, task counts, host app
 * logs, repopulate values and wiping. Most tests start from addAppWithForms and check the facade's
 * results, some by counting rows with raw SQL on the helper's own database.
 */
package app.db2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.database.migration.AddAppThemeColumn;
import app.database.migration.AssetFormObjectsFromFormObjectsMigration;
import app.database.migration.AssetFormObjectsMigration;
import app.database.migration.CreateInitialSchema;
import app.database.migration.HideColumnMigration;
import app.database.migration.HostAppLogsMigration;
import app.database.migration.InlineModeStatusMigration;
import app.database.migration.Migration;
import app.database.migration.PublishedForTestMigration;
import app.database.migration.RecreateSchema;
import app.database.migration.RepopulateWidgetValueTableMigration;
import app.database.migration.TaskGuidMigration;
import app.database.migration.TaskRejectionMigration;
import app.events.AppChangeListener;
import app.model.AppRecord;
import app.model.FormField;
import app.model.FormRecord;
import app.model.FormSummary;
import app.model.GridCell;
import app.model.Notification;
import app.model.ReportData;
import app.model.TaskItem;
import app.model.WorkOrder;

import testsupport.AppTestSupport;

/** The local database as the app uses it: DatabaseHelper, the DataStore facade and its DAOs. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /**
     * Ids shared by the seeds and the assertions: app 1 holds asset form 10 and tracking form 20,
     * which targets form 10.
     */
    private static final int APP = 1;
    private static final int ASSET_FORM = 10;
    private static final int TRACKING_FORM = 20;

    private Context context;
    private DataStore store;

    @Before
    public void setUp() throws Exception {
        // The helper is a process-wide singleton; each test gets a helper on its own fresh file.
        AppTestSupport.resetSingleton(DataStore.DatabaseHelper.class);
        context = RuntimeEnvironment.getApplication();
        store = new DataStore(context).useHelper();
    }

    /**
     * insertApp returns the id it stored, which is checked against 1. getTaskId is what stores a
     * form here, and the asset form is stored before the tracking form that targets it.
     */
    private void addAppWithForms() {
        FormSummary app = new FormSummary();
        app.setId(APP);
        app.setName("Pumps");
        app.setVersion("3");
        app.setAvatarStyle("P");
        app.setStatus("downloaded");
        assertEquals(APP, store.insertApp(app));
        store.getTaskId(form(ASSET_FORM, "A", 0));
        store.getTaskId(form(TRACKING_FORM, "T", ASSET_FORM));
    }

    /**
     * The identifier icon<id> is what a record of the form later shows as its picture: icon10 for
     * form 10.
     */
    private static FormField form(int id, String type, int target) {
        FormField form = new FormField();
        form.setFieldId(id);
        form.setFieldName("Form " + id);
        form.setFieldType(type);
        form.setFormAppId(APP);
        form.setTargetId(target);
        form.setFieldIdentifier("icon" + id);
        return form;
    }

    /**
     * Counts rows straight from the helper's database, bypassing the facade, to see what its
     * methods left.
     */
    private int rows(String table) {
        try (Cursor c = DataStore.DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Lists each user table as "name: col col ...", with tables in name order and columns in the
     * order table_info gives them, so that two schemas can be compared as lists of strings.
     */
    private static List<String> schema(SQLiteDatabase db) {
        List<String> out = new ArrayList<>();
        try (Cursor t = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE "
                + "'sqlite_%' AND name <> 'android_metadata' ORDER BY name", null)) {
            while (t.moveToNext()) {
                StringBuilder cols = new StringBuilder(t.getString(0)).append(':');
                try (Cursor c = db.rawQuery("PRAGMA table_info(" + t.getString(0) + ")", null)) {
                    while (c.moveToNext()) {
                        cols.append(' ').append(c.getString(1));
                    }
                }
                out.add(cols.toString());
            }
        }
        return out;
    }

    @Test
    public void firstOpenCreatesVersion32SchemaWithForeignKeysOn() {
        DataStore.DatabaseHelper helper = DataStore.DatabaseHelper.getInstance();
        // Asking for the version must not create the file (and so run the migrations).
        assertEquals(0, helper.getDatabaseVersion());

        helper.ensureOpen();

        // 32 is the version reached on a new file. The names below are every user table at that
        // version, helper tables included.
        assertEquals(32, helper.getDatabaseVersion());
        List<String> names = new ArrayList<>();
        for (String table : schema(helper.getReadableDatabase())) {
            names.add(table.substring(0, table.indexOf(':')));
        }
        assertEquals(Arrays.asList("AssetFormObjectsTable", "FormSearchableHandler", "GlobalTaskCountsTable",
                "HostAppLogsTable", "NotificationTable", "RepopulateWidgetValueTable", "TaskTable",
                "WorkFlowInstanceTable", "WorkflowCurrentTaskMapHandler", "appsTable", "formsTable"), names);
        try (Cursor c = helper.getReadableDatabase().rawQuery("PRAGMA foreign_keys", null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void upgradeFromVersion12KeepsTheUsersRowsAndEndsAtTheFreshSchema() {
        // The fresh schema is recorded first so the upgraded one can be compared with it. The
        // helper is then closed and its file deleted so that the old database can be built under
        // the same name.
        DataStore.DatabaseHelper.getInstance().ensureOpen();
        List<String> fresh = schema(DataStore.DatabaseHelper.getInstance().getReadableDatabase());
        DataStore.DatabaseHelper.getInstance().close();
        context.deleteDatabase("fieldappDB.db");

        // A database left by a release at schema version 12, holding an app with one workflow task.
        SQLiteDatabase old = context.openOrCreateDatabase("fieldappDB.db", Context.MODE_PRIVATE, null);
        // Twelve migration steps, applied in this order on the file, build the version-12 schema
        // directly.
        for (Migration step : Arrays.asList(new CreateInitialSchema(), new RecreateSchema(), new AddAppThemeColumn(),
                new TaskRejectionMigration(), new PublishedForTestMigration(), new InlineModeStatusMigration(),
                new AssetFormObjectsMigration(), new AssetFormObjectsFromFormObjectsMigration(),
                new TaskGuidMigration(), new HostAppLogsMigration(), new RepopulateWidgetValueTableMigration(),
                new HideColumnMigration())) {
            step.migrate(old);
        }
        old.execSQL("INSERT INTO appsTable (KEY_ID, APP_TITLE, APP_VERSION, KEY_BADGE_COUNT) VALUES (1, 'Pumps', '2', 0)");
        old.execSQL("INSERT INTO formsTable (FORM_ID, FORM_NAME, FORM_TYPE, APP_ID) VALUES (10, 'Pump', 'A', 1)");
        old.execSQL("INSERT INTO AssetFormObjectsTable (ASSET_FORM_OBJECT_UID, ASSET_FORM_ID, KEY_STATUS) "
                + "VALUES ('afo-1', 10, 'SAVED')");
        old.execSQL("INSERT INTO WorkFlowInstanceTable (WORKFLOW_INSTANCE_ID, CURRENT_TASK_ID, ASSET_FORM_OBJECT_ID, "
                + "KEY_STATUS, guid) VALUES (5, 7, 'afo-1', 'IN_PROGRESS', 'wi-1')");
        old.execSQL("INSERT INTO TaskTable (TASK_ID, NAME, WORKFLOW_INSTANCE, FORM_ID, KEY_STATUS, guid) "
                + "VALUES (7, 'Inspect', 5, 10, 'TODO', 't-1')");
        // Marking the file as version 12 makes the helper run the upgrade from there when it opens
        // the file.
        old.setVersion(12);
        old.close();

        SQLiteDatabase db = DataStore.DatabaseHelper.getInstance().getWritableDatabase();

        assertEquals(32, db.getVersion());
        assertEquals(fresh, schema(db));
        assertEquals("Pumps", store.findForm(1).getName());
        assertEquals("Pump", store.findTaskByValue(10).getFieldName());
        assertTrue(store.hasEntry("afo-1"));
        assertEquals(5, store.findTaskByName("t-1").getWorkId());
        assertEquals(5, store.getIdByName("wi-1"));
        // The upgrade fills WorkflowCurrentTaskMapHandler from the stored data: one row, for the
        // only workflow instance, 5.
        assertEquals(1, rows("WorkflowCurrentTaskMapHandler"));
    }

    @Test
    public void appsRoundTripBadgesAndSyncJson() throws Exception {
        addAppWithForms();
        FormSummary pending = new FormSummary();
        pending.setId(2);
        pending.setName("New");
        pending.setVersion("1");
        // App 2 is stored without a status, which keeps it out of the sync JSON below.
        store.insertApp(pending);

        FormSummary app = store.findForm(APP);
        assertEquals("Pumps", app.getName());
        assertEquals("downloaded", app.getStatus());
        assertEquals(2, store.getAllForms().size());
        assertNull(store.findForm(99));

        // After these three badge calls on app 1, its local state reads back as 1.
        store.getLastIndex(APP);
        store.getLastIndex(APP);
        store.getAddressCount(APP);
        assertEquals(1, store.findForm(APP).getLocalState());

        // Only apps already downloaded are reported to the server, with its short keys.
        JSONArray sync = store.getFormsJson();
        assertEquals(1, sync.length());
        JSONObject entry = sync.getJSONObject(0);
        assertEquals(APP, entry.getInt("a"));
        assertEquals("3", entry.getString("v"));
        assertEquals("P", entry.getString("avs"));
    }

    @Test
    public void deletingAnAppRemovesItsFormsRecordsAndNotifications() {
        addAppWithForms();
        FormRecord record = new FormRecord();
        record.setUniqueId("afo-1");
        record.setFormId(ASSET_FORM);
        record.saveTree(context);
        Notification n = new Notification();
        n.setAppId(APP);
        n.setType(Notification.NotificationType.NOTIFICATION_APP_UPDATED);
        n.insert(context);

        // getTotalCount is called here for its removal of the app and returns a positive number.
        // The checks after it find nothing left of app 1: no app, no form 10, no record afo-1, and
        // an index of 0.
        assertTrue(store.getTotalCount(APP) > 0);

        assertFalse(store.isFormPresent(APP));
        assertNull(store.findTaskByValue(ASSET_FORM));
        assertFalse(store.hasEntry("afo-1"));
        assertEquals(0, store.getIndex(APP));
    }

    @Test
    public void formsStoreFlagsAndHandOutTheNextUncachedForm() {
        addAppWithForms();

        FormField stored = store.findTaskByValue(TRACKING_FORM);
        assertEquals("Form 20", stored.getFieldName());
        assertEquals("T", stored.getFieldType());
        assertEquals(ASSET_FORM, stored.getTargetId());
        assertEquals(APP, stored.getFormAppId());

        // Once the asset form is flagged, getActiveProfile hands out the tracking form, the next
        // one not yet flagged. With both flagged it returns null.
        store.setTaskFlag(ASSET_FORM, true);
        assertEquals(1, store.getTaskCountFor(ASSET_FORM));
        assertEquals(TRACKING_FORM, store.getActiveProfile().getFieldId());
        store.setTaskFlag(TRACKING_FORM, true);
        assertNull(store.getActiveProfile());

        // The value flag is set independently of the task flag and reads back through hasValue.
        store.setValueFlag(ASSET_FORM, false);
        assertFalse(store.hasValue(ASSET_FORM));
        store.setValueFlag(ASSET_FORM, true);
        assertTrue(store.hasValue(ASSET_FORM));
    }

    @Test
    public void savedRecordTreeIsStoredReloadedAndDeletedWithItsChildren() throws Exception {
        addAppWithForms();
        // The second child has no ff. Both children are saved under parent as their parent id,
        // with form 10.
        JSONObject json = new JSONObject("{\"foid\":\"parent\",\"fot\":\"Pump 7\",\"fost\":\"North\","
                + "\"ff\":[],\"children\":[{\"foid\":\"c1\",\"fid\":10,\"ff\":[]},{\"foid\":\"c2\",\"fid\":10}]}");
        FormRecord parent = new FormRecord(json, (long) ASSET_FORM);

        // saveTree stores the parent and its children in one call and returns a positive number.
        assertTrue(parent.saveTree(context) > 0);

        FormRecord loaded = store.findItemByName("parent");
        assertEquals("Pump 7", loaded.getFormType());
        assertEquals("North", loaded.getFormStatus());
        // reloadChildren fills the children list before it is counted.
        loaded.reloadChildren();
        assertEquals(2, loaded.getChildren().size());
        assertEquals("parent", store.findItemByName("c2").getParentId());

        // Deleting the parent removes its children too, so the table ends up empty.
        loaded.delete(context);
        assertFalse(store.hasEntry("parent"));
        assertFalse(store.hasEntry("c1"));
        assertEquals(0, rows("AssetFormObjectsTable"));
    }

    /**
     * Stores one record of form 10 whose serial field holds its own uid, so that each upload entry
     * can be traced back by its value.
     */
    private void saveRecord(String uid, String state, String parent) {
        FormRecord record = new FormRecord();
        record.setUniqueId(uid);
        record.setFormId(ASSET_FORM);
        record.setSaveState(state);
        record.setParentId(parent);
        record.setFieldsJson("[{\"identifier\":\"serial\",\"value\":\"" + uid + "\"}]");
        record.saveTree(context);
    }

    @Test
    public void uploadJsonListsFinishedRecordsWithTheirDraftChildren() throws Exception {
        addAppWithForms();
        saveRecord("done-1", "DONE", null);
        saveRecord("child-1", "DRAFT", "done-1");
        saveRecord("saved-1", "SAVED", null);

        // Only DONE records and their DRAFT children are listed. The SAVED record saved-1 is left
        // out, and the child comes right after its parent with parent_form_object_id set.
        JSONArray upload = store.getAllItemsJson();

        assertEquals(2, upload.length());
        JSONObject parent = upload.getJSONObject(0);
        assertEquals("done-1", parent.getString("afoid"));
        assertEquals(ASSET_FORM, parent.getInt("fid"));
        assertEquals("done-1", parent.getJSONArray("ff").getJSONObject(0).getString("value"));
        JSONObject child = upload.getJSONObject(1);
        assertEquals("child-1", child.getString("afoid"));
        assertEquals("done-1", child.getString("parent_form_object_id"));
    }

    /**
     * One workflow instance, wi-1, on record afo-1 of form 10, with one task, t-1, on form 20
     * whose record is afo-2. The same task appears both in tt and as the current task, wict.
     */
    private static final String WORK_ORDER = "{\"wiid\":\"wi-1\",\"wis\":0,"
            + "\"tafo\":{\"foid\":\"afo-1\",\"fot\":\"Pump 7\",\"fost\":\"North\",\"fid\":10,\"ff\":[]},"
            + "\"tt\":[{\"tid\":\"t-1\",\"tn\":\"Inspect\",\"fid\":20,\"ud\":\"7\",\"ts\":0,"
            + "\"ttfo\":{\"foid\":\"afo-2\",\"fot\":\"Inspection\",\"ff\":[]}}],"
            + "\"wict\":{\"tid\":\"t-1\",\"tn\":\"Inspect\",\"fid\":20,\"ud\":\"7\",\"ts\":0,"
            + "\"ttfo\":{\"foid\":\"afo-2\",\"fot\":\"Inspection\",\"ff\":[]}}}";

    @Test
    public void serverWorkOrderIsStoredOnceAndBumpsTheAppBadge() throws Exception {
        addAppWithForms();

        new WorkOrder(new JSONObject(WORK_ORDER)).syncTask(context);

        TaskItem task = store.findTaskByName("t-1");
        assertNotNull(task);
        assertEquals("TODO", task.getStatus());
        assertEquals("afo-2", task.getFormKey());
        // The task's work id is the local row id that the instance wi-1 got, which is positive.
        assertEquals(store.getIdByName("wi-1"), task.getWorkId());
        assertTrue(task.getWorkId() > 0);
        // The record takes its picture from form 10's identifier, icon10.
        assertEquals("icon10", store.findItemByName("afo-1").getPicture());
        assertEquals(1, store.findForm(APP).getLocalState());

        // A second sync of the same work order replaces the stored copy.
        new WorkOrder(new JSONObject(WORK_ORDER)).syncTask(context);
        assertEquals(1, rows("TaskTable"));
        assertEquals(1, rows("WorkFlowInstanceTable"));
        // The stored work order is found again by its current task, and listed for the task screen.
        WorkOrder stored = store.findRecord("t-1");
        assertEquals("wi-1", stored.getWorkInstanceId());
        assertEquals("t-1", stored.getPrimaryTask().getTaskId());
        assertEquals("afo-2", stored.getPrimaryTask().getFormRecord().getUniqueId());
        assertEquals("Pump 7", stored.getFormRecord().getFormType());
        // removeFormByName returns true for a task that is stored.
        assertTrue(store.removeFormByName("t-1"));
        // getRecords matches the search text against the record's title, so Pump finds Pump 7. The
        // listed row gives the task id through getMode and the instance id through getAddress.
        List<app.model.Record> listed = store.getRecords(0, "Pump");
        assertEquals(1, listed.size());
        assertEquals("t-1", listed.get(0).getMode());
        assertEquals("wi-1", listed.get(0).getAddress());
        assertTrue(store.getRecords(0, "nothing like it").isEmpty());
        // The sync's transaction was ended (committed).
        assertFalse(DataStore.DatabaseHelper.getInstance().getWritableDatabase().inTransaction());
    }

    @Test
    public void resentTaskInProgressKeepsItsLocalStatus() throws Exception {
        addAppWithForms();
        new WorkOrder(new JSONObject(WORK_ORDER)).syncTask(context);
        // The local status is moved on to DRAFT before the same work order arrives again.
        store.updateTaskName(store.findTaskByName("t-1"), "DRAFT");

        // Status code 1 means "leave the status as it is".
        new WorkOrder(new JSONObject(WORK_ORDER.replace("\"ts\":0", "\"ts\":1"))).syncTask(context);

        assertEquals("DRAFT", store.findTaskByName("t-1").getStatus());
        // One entry is waiting for the next sync.
        assertEquals(1, store.getSyncJson().length());
    }

    @Test
    public void failedWorkOrderSyncLeavesNoTransactionOpen() throws Exception {
        addAppWithForms();
        // No task list: the work order cannot be stored.
        WorkOrder broken = new WorkOrder(new JSONObject(WORK_ORDER.replace("\"tt\"", "\"missing\"")));
        try {
            broken.syncTask(context);
            fail("a work order without tasks was synced");
        } catch (RuntimeException expected) {
        }

        // The failed sync left no open transaction, so the next sync on the same connection can
        // begin and commit its own transaction.
        assertFalse(DataStore.DatabaseHelper.getInstance().getWritableDatabase().inTransaction());
        new WorkOrder(new JSONObject(WORK_ORDER)).syncTask(context);
        assertFalse(DataStore.DatabaseHelper.getInstance().getWritableDatabase().inTransaction());
        assertNotNull(store.findTaskByName("t-1"));
    }

    @Test
    public void storedNotificationIsCountedAndToldToListenersOnTheMainThread() {
        List<Notification> heard = new ArrayList<>();
        AppChangeListener listener = heard::add;
        DataStore.registerListener(listener);
        Notification n = new Notification();
        n.setAppId(APP);
        n.setTitle("Updated");
        n.setType(Notification.NotificationType.NOTIFICATION_APP_UPDATED);

        // insert tells listeners through the main looper, so nothing is heard until the looper is
        // idled.
        n.insert(context);
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, heard.size());
        // The listener receives the very Notification object that was inserted.
        assertSame(n, heard.get(0));
        assertEquals(1, n.countForApp(context, APP));
        assertEquals("Updated", n.loadAll(context).get(0).getTitle());
        assertEquals(Notification.NotificationType.NOTIFICATION_APP_UPDATED, n.loadForApp(context, APP).get(0).getType());
        DataStore.unregisterListener(listener);
    }

    @Test
    public void serverTaskCountsAddUpPerAppAndFollowPushes() throws Exception {
        addAppWithForms();
        // One server count: 4 open items of tracking form 20 on asset form 10, for app 1.
        store.saveEntries(Collections.singletonList(new ReportData.AppLink(
                new JSONObject("{\"app_id\":1,\"fid\":20,\"afid\":10,\"aoc\":4}"))));

        assertEquals(4, store.countForForm(APP));
        assertEquals(4, store.getRecordCount());

        // Counts move by the given amount: 4 + 1 = 5, then 5 - 2 = 3.
        store.incrementTaskCount(TRACKING_FORM, 1);
        assertEquals(5, store.countForForm(APP));
        store.decrementTaskCount(TRACKING_FORM, 2);
        assertEquals(3, store.countForForm(APP));

        store.clearTaskCounts();
        assertEquals(0, store.countForForm(APP));
    }

    @Test
    public void taskCountSyncReplacesStoredCountsAndTellsTheBadges() throws Exception {
        addAppWithForms();
        store.saveEntries(Collections.singletonList(new ReportData.AppLink(
                new JSONObject("{\"app_id\":1,\"fid\":20,\"afid\":10,\"aoc\":9}"))));
        List<Intent> heard = new ArrayList<>();
        // The receiver collects each sync-status broadcast sent through the local broadcast
        // manager.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("com.axonator.actions.SYNC_STATUS_CHANGED"));
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{"
                + "\"toc\":[{\"app_id\":1,\"fid\":20,\"afid\":10,\"aoc\":4}],\"wfi\":[]}}}"));
        server.start();
        try {
            AppTestSupport.pointAt(server);

            // startSync sends the task search without blocking, and its reply carries a toc count
            // of 4 for the same form pair.
            SyncUtils.startSync();

            RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("/api/v2/search/", request.getPath());
            // The body is a single form field whose value starts at index 7. That value is decoded
            // and parsed as the search JSON.
            JSONObject search = new JSONObject(URLDecoder.decode(request.getBody().readUtf8().substring(7), "UTF-8"));
            assertEquals("a", search.getString("sc"));
            assertEquals(APP, search.getJSONArray("ma").getJSONObject(0).getInt("a"));
            // Polls up to 100 times, each time idling the main looper by 50 ms and sleeping 50 ms,
            // until the broadcast has arrived: about 10 s at most.
            for (int i = 0; i < 100 && heard.isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
        } finally {
            server.shutdown();
        }
        assertEquals(1, heard.size());
        assertEquals("syncUpdateBadges", heard.get(0).getStringExtra("com.axonator.extras.SYNC_STATUS"));
        // The synced count of 4 replaces the stored 9 instead of being added to it.
        assertEquals(4, store.countForForm(APP));
    }

    private static AppRecord log(String id) {
        AppRecord log = new AppRecord();
        log.setAppName(id);
        log.setCreatedBy("APP_ADDED");
        log.setTimestamp(1000L);
        return log;
    }

    @Test
    public void hostAppLogsWaitForTwoThenAreMarkedSynced() {
        // getFormId stores a host app log. getLists(false) stays empty while a single log is
        // stored, while getLists(true) lists that one log as waiting.
        store.getFormId(log("log-1"));
        assertTrue(store.getLists(false).isEmpty());
        assertEquals(1, store.getLists(true).size());
        store.getFormId(log("log-2"));
        // With a second log stored, getLists(false) returns both.
        assertEquals(2, store.getLists(false).size());

        // clearByName takes a ready-made SQL list of quoted ids and marks those logs as synced,
        // after which none is waiting.
        store.clearByName("'log-1','log-2'");

        assertTrue(store.getLists(true).isEmpty());
    }

    @Test
    public void repopulateValuesAreKeptPerFormAndClearedPerApp() {
        store.saveDetail(new GridCell(APP, ASSET_FORM, "serial", "A-1"));
        // The same form and identifier again: the stored value A-1 is replaced by A-2, leaving one
        // value.
        store.saveDetail(new GridCell(APP, ASSET_FORM, "serial", "A-2"));
        store.saveDetail(new GridCell(APP, TRACKING_FORM, "site", "North"));

        List<GridCell> values = store.getDrafts(ASSET_FORM);
        assertEquals(1, values.size());
        assertEquals("A-2", values.get(0).getHint());

        // deleteByCode clears by app id, so app 1's value for form 20 goes as well.
        store.deleteByCode(APP);
        assertTrue(store.getDrafts(TRACKING_FORM).isEmpty());
    }

    @Test
    public void wipeEmptiesTaskDataThenEverything() throws Exception {
        addAppWithForms();
        new WorkOrder(new JSONObject(WORK_ORDER)).syncTask(context);
        store.getFormId(log("log-1"));

        // clearTaskTables empties the task, record, host log, instance and current-task tables but
        // keeps the apps.
        store.clearTaskTables();
        assertEquals(0, rows("TaskTable") + rows("AssetFormObjectsTable") + rows("HostAppLogsTable")
                + rows("WorkFlowInstanceTable") + rows("WorkflowCurrentTaskMapHandler"));
        assertEquals(1, rows("appsTable"));

        // clearAllTables goes further and also empties apps and forms.
        store.clearAllTables();
        assertEquals(0, rows("appsTable") + rows("formsTable"));
    }
}
