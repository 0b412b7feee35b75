/*
 * Tests SyncService as SyncStarter starts it, under Robolectric and against a local MockWebServer.
 * Each test queues replies by path, calls a SyncStarter method, then takes the service intent it
 * started and runs onHandleIntent itself. A dispatcher records every request and answers from the
 * queue for its path, or with a 404 and an empty JSON body when none is left. next() skips
 * requests to paths that were never given a reply, and a receiver gathers the sync status
 * broadcasts in order. Results are checked in the recorded requests, the prefs fail counts,
 * database rows, started activities and notifications, and tearDown cancels the pending request
 * kept in SyncUtils before the server stops.
 */
package com.zalretix.Sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.api.ApiClient2;
import app.db2.DataStore;
import app.db2.SyncUtils;
import app.request.CancelRequest;
import app.forms.CacheProvider;
import app.forms.FormCacheController;
import app.jobs.ElementPropertyCache;
import com.zalretix.Utilities.cache.FormCacheService;
import app.prefs.SysPrefs;
import app.prefs.UserPrefs;
import app.sync2.SyncStarter;
import app.sync2.SyncStatusDialog;
import app.util.ErrorDialogs;
import com.zalretix.Sync.handler.ErrorDialog;
import com.zalretix.Sync.handler.NoInternetConnectionErrorDialog;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import testsupport.AppTestSupport;

/** App-list and data sync run by SyncService as SyncStarter starts it, with its status broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    /**
     * The apps reply, with %s filled by "true" or "false" for is_more_data_present; "true" makes
     * the sync ask for the next page.
     */
    private static final String APPS_PAGE =
            "{\"status\":\"success\",\"apps_resp\":{\"status\":\"success\",\"apps\":{\"a\":[],\"t\":[],\"u\":[],\"d\":[],\"f\":[]},"
                    + "\"is_more_data_present\":%s}}";
    /**
     * A successful syncdata reply whose lists are all empty.
     */
    private static final String DATA_OK =
            "{\"status\":\"success\",\"data_resp\":{\"status\":\"success\",\"tfo\":{\"wfis\":[],\"mt\":[]},\"form_objects\":[],\"tasks\":[]}}";

    private MockWebServer server;
    private Application app;
    /**
     * Filled by the receiver on the main looper in delivery order, so it is complete only after
     * the looper has been idled.
     */
    private final List<String> statuses = new ArrayList<>();
    /** Replies by path, so the task search the app fires after a sync cannot take another call's reply. */
    private final java.util.Map<String, java.util.Queue<MockResponse>> replies = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Filled on the server's thread; the blocking queue lets the test wait for requests.
     */
    private final java.util.concurrent.BlockingQueue<RecordedRequest> requests = new java.util.concurrent.LinkedBlockingQueue<>();

    /**
     * Replies queued for the same path are served in the order they were added.
     */
    private void reply(String path, MockResponse response) {
        replies.computeIfAbsent(path, k -> new java.util.concurrent.ConcurrentLinkedQueue<>()).add(response);
    }

    /** The next request to one of our paths. */
    private RecordedRequest next() throws InterruptedException {
        // Each poll waits up to 5 seconds, and a null fails the test; a path keeps its key after
        // its queue runs dry, so requests to it still count here.
        RecordedRequest r;
        do {
            r = requests.poll(5, TimeUnit.SECONDS);
            assertNotNull("no request", r);
        } while (!replies.containsKey(r.getPath()));
        return r;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every request is recorded before it is answered, including ones on paths with no
                // reply.
                requests.add(request);
                java.util.Queue<MockResponse> q = replies.get(request.getPath());
                // poll consumes the reply, so each queued reply answers one request only.
                MockResponse r = q == null ? null : q.poll();
                return r != null ? r : new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
        server.start();
        AppTestSupport.pointAt(server);
        AppTestSupport.resetSingleton(ApiClient2.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.axonator.extras.SYNC_STATUS"));
            }
        }, new IntentFilter("com.axonator.actions.SYNC_STATUS_CHANGED"));
    }

    @After
    public void tearDown() throws Exception {
        // stop the task search that SyncService leaves running
        java.lang.reflect.Field f = SyncUtils.class.getDeclaredField("syncRequest");
        f.setAccessible(true);
        Object pending = f.get(null);
        if (pending != null) ((CancelRequest) pending).cancel();
        server.shutdown();
    }

    /** Takes the intent SyncStarter sent and runs it through the service as IntentService does. */
    private void runStartedSync() {
        // Takes the oldest started service intent and checks it targets SyncService.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("SyncService not started", started);
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        // Only create() is run, and onHandleIntent is called on the test thread, so the whole sync
        // finishes before this returns.
        SyncService service = Robolectric.buildService(SyncService.class, started).create().get();
        service.onHandleIntent(started);
        // Delivers the status broadcasts and other work the sync posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fullSyncPagesThroughAppsThenSendsData() throws Exception {
        // Two replies for the apps path: the first says more data is present, so the sync asks for
        // page 1; the second says none is left and carries app 501, so paging stops after two
        // requests.
        reply("/api/v2/syncappsV3/", new MockResponse().setBody(String.format(APPS_PAGE, "true")));
        reply("/api/v2/syncappsV3/", new MockResponse().setBody(String.format(APPS_PAGE, "false")
                .replace("\"a\":[]", "\"a\":[{\"a\":501,\"n\":\"Audit\",\"v\":\"1\"}]")));
        reply("/api/v3/syncdata/", new MockResponse().setBody(DATA_OK));

        assertTrue(new SyncStarter().startFullSync());
        runStartedSync();

        RecordedRequest page0 = next();
        assertEquals("/api/v2/syncappsV3/", page0.getPath());
        assertTrue(page0.getBody().readUtf8().contains("page=0"));
        RecordedRequest page1 = next();
        assertTrue(page1.getBody().readUtf8().contains("page=1"));
        RecordedRequest data = next();
        assertEquals("/api/v3/syncdata/", data.getPath());
        String body = data.getBody().readUtf8();
        // The data request is multipart, and these field names appear in its body.
        assertTrue(body.contains("name=\"md\"") && body.contains("name=\"ma\"") && body.contains("name=\"device_id\""));

        assertTrue(statuses.toString(), statuses.contains("appSyncCompleted"));
        assertTrue(statuses.toString(), statuses.contains("dataSyncCompleted"));
        // syncEnded must be the last status sent.
        assertEquals("syncEnded", statuses.get(statuses.size() - 1));
        assertFalse(SyncService.isRunning());
        // form caching follows an app sync
        Intent cache = shadowOf(app).getNextStartedService();
        assertEquals(FormCacheService.class.getName(), cache.getComponent().getClassName());
        assertEquals(0, new SysPrefs(app).getFailCountDataSync());
        // The app from the second page is stored under KEY_ID 501.
        try (android.database.Cursor c = DataStore.DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT count(*) FROM appsTable WHERE KEY_ID = ?", new String[]{"501"})) {
            c.moveToFirst();
            assertEquals("new app stored", 1, c.getInt(0));
        }
    }

    @Test
    public void dataOnlySyncWithExpiredSessionFailsQuietly() throws Exception {
        // A 401 on the data path, an expired session.
        reply("/api/v3/syncdata/", new MockResponse().setResponseCode(401).setBody("{}"));

        assertTrue(new SyncStarter().startDataOnlySync());
        runStartedSync();

        assertEquals("/api/v3/syncdata/", next().getPath());
        assertTrue(statuses.toString(), statuses.contains("dataSyncFailed"));
        // The data fail count goes from 0 to 1.
        assertEquals(1, new SysPrefs(app).getFailCountDataSync());
        // hidden: no toast, no error screen
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void appSyncFailureIsReported() throws Exception {
        // With the app marked foreground, a failure is expected to be reported by opening an error
        // screen.
        new SysPrefs(app).setAppForeground();
        reply("/api/v2/syncappsV3/", new MockResponse().setBody(
                "{\"status\":\"success\",\"apps_resp\":{\"status\":\"failed\",\"reason\":\"Org disabled\"}}"));

        assertTrue(new SyncStarter().startAppOnlySync());
        runStartedSync();

        assertTrue(statuses.toString(), statuses.contains("appSyncFailed"));
        assertEquals(1, new SysPrefs(app).getFailCountAppSync());
        // The report is an ErrorDialog activity with the reason in its DETAILS extra.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertNotNull("no failure report", shown);
        assertEquals(com.zalretix.Sync.handler.ErrorDialog.class.getName(), shown.getComponent().getClassName());
        assertEquals("Org disabled", shown.getStringExtra("com.axonator.extras.DETAILS"));

        // a top-level failure without a reason gets the generic text
        shadowOf(app).clearStartedServices();
        // A failure at the top level with neither apps_resp nor reason.
        reply("/api/v2/syncappsV3/", new MockResponse().setBody("{\"status\":\"failed\",\"error_code\":\"AX_ERR_1\"}"));
        assertTrue(new SyncStarter().startAppOnlySync());
        runStartedSync();
        shown = shadowOf(app).getNextStartedActivity();
        assertNotNull("no failure report", shown);
        assertEquals("Something went wrong. Please try again", shown.getStringExtra("com.axonator.extras.DETAILS"));
    }

    @Test
    public void formCacheServiceCachesEachUncachedFormAndReportsIt() throws Exception {
        // A form stored with cache status 0; insert returns the new row id, which is the form id
        // the cache keys on.
        android.content.ContentValues form = new android.content.ContentValues();
        form.put("FORM_NAME", "Inspection");
        form.put("FORM_TYPE", "A");
        form.put("FORM_CACHE_STATUS", 0);
        form.put("FORM_FIELD_JSON", "[{\"type\":\"checkbox-widget\",\"sub_type\":\"multi\",\"identifier\":\"ok\","
                + "\"conditions_js\":\"return true;\"}]");
        long formId = DataStore.DatabaseHelper.getInstance().getWritableDatabase().insert("formsTable", null, form);
        List<Long> cached = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects each completed form id, with -1 when the extra is missing.
                cached.add(intent.getLongExtra("com.axonator.extras.CACHE_COMPLETED_FORM_ID", -1));
            }
        }, new IntentFilter("com.axonator.extras.CACHE_FORM_STATUS"));

        new FormCacheController().startCaching();
        Intent started = shadowOf(app).getNextStartedService();
        FormCacheService service = Robolectric.buildService(FormCacheService.class, started).create().get();
        // getDeclaredMethod finds onHandleIntent only because FormCacheService declares it itself;
        // setAccessible lets the test call it from here.
        java.lang.reflect.Method handle = FormCacheService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, started);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one completion broadcast, for this form.
        assertEquals(java.util.Collections.singletonList(formId), cached);
        ElementPropertyCache cache = (ElementPropertyCache) CacheProvider.getFormCache();
        // The cache answers by form id and identifier with the widget's type and its conditions_js
        // text.
        assertEquals("checkbox-widget", cache.getType(formId, "ok"));
        assertEquals("return true;", cache.getVisibilityJs(formId, "ok"));
        assertFalse(FormCacheService.isCaching());
    }

    @Test
    public void statusDialogOpenedDuringSyncShowsItsStateAndFollowsIt() throws Exception {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // Holding the reply headers for 3 seconds keeps the sync in progress while the dialog
        // opens.
        reply("/api/v3/syncdata/", new MockResponse().setBody(DATA_OK).setHeadersDelay(3, TimeUnit.SECONDS));
        assertTrue(new SyncStarter().startDataOnlySync());
        Intent started = shadowOf(app).getNextStartedService();
        SyncService service = Robolectric.buildService(SyncService.class, started).create().get();
        // The sync runs on its own thread so the test can inspect the dialog while it waits on the
        // reply.
        Thread worker = new Thread(() -> service.onHandleIntent(started));
        worker.start();
        // The dispatcher records the request before the delayed reply is written, so this returns
        // while the sync is still running.
        assertEquals("/api/v3/syncdata/", next().getPath());
        assertTrue(SyncService.isRunning());
        SyncStatusDialog dialog = SyncStatusDialog.create(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.TextView text = dialog.findViewById(com.zalretix.digitalclipboard.R.id.custom_app_sync_status_text);
        assertEquals(app.getString(com.zalretix.digitalclipboard.R.string.label_sync_dialog_status_data_sync_in_progress),
                text.getText().toString());

        // Waits up to 10 seconds for the sync to end, then idles the looper to deliver the
        // completion broadcast to the dialog.
        worker.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(com.zalretix.digitalclipboard.R.string.label_sync_dialog_status_data_sync_completed),
                text.getText().toString());
    }

    @Test
    public void statusDialogShowsAFailedLastSyncAsFailed() {
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        SyncStatusDialog dialog = SyncStatusDialog.create(activity);
        dialog.show();
        // No sync runs here; the dialog gets its last status only from this broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.axonator.actions.QUERY_ANSWER").putExtra("lastSyncStatus", "dataSyncFailed"));
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = dialog.findViewById(com.zalretix.digitalclipboard.R.id.custom_app_sync_status_text);
        assertEquals(app.getString(com.zalretix.digitalclipboard.R.string.label_sync_dialog_status_data_sync_failed_title),
                text.getText().toString());
    }

    @Test
    public void backgroundDataSyncFailureNotifiesWithRetryAndReportAfterRepeatedFailures() throws Exception {
        reply("/api/v3/syncdata/", new MockResponse().setResponseCode(500).setBody("{}"));
        SysPrefs stats = new SysPrefs(app);
        stats.setAppBackground();
        // Three earlier failures recorded, so this background failure is the fourth in a row.
        for (int i = 0; i < 3; i++) stats.incrementFailCountDataSync();

        assertTrue(new SyncStarter().startDataOnlySync());
        runStartedSync();

        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with the tag dataSync and id -2.
        android.app.Notification n = shadowOf(nm).getNotification("dataSync", -2);
        assertNotNull("no failure notification", n);
        List<String> actions = new ArrayList<>();
        for (android.app.Notification.Action a : n.actions) actions.add(a.title.toString());
        assertEquals(java.util.Arrays.asList("Try Again", "Report"), actions);
        // The saved intent of the first action's PendingIntent is expected to start SyncService
        // again for data only.
        Intent retry = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(SyncService.class.getName(), retry.getComponent().getClassName());
        assertTrue(retry.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_DATA", false));
        assertFalse(retry.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_APPS", true));
    }

    @Test
    public void dataSyncUploadsPendingLogsAndMarksThemSynced() throws Exception {
        android.database.sqlite.SQLiteDatabase db = DataStore.DatabaseHelper.getInstance().getWritableDatabase();
        // Two log rows waiting to be sent.
        for (String id : new String[]{"log-1", "log-2"}) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("LOG_ID", id);
            row.put("SYNCED", 0);
            assertTrue(db.insert("HostAppLogsTable", null, row) > 0);
        }
        reply("/api/v3/syncdata/", new MockResponse().setBody(DATA_OK));
        reply("/api/v2/putAxoLogs/", new MockResponse().setBody("{\"status\":\"success\"}"));

        assertTrue(new SyncStarter().startDataOnlySync());
        runStartedSync();

        assertEquals("/api/v3/syncdata/", next().getPath());
        RecordedRequest logs = next();
        assertEquals("/api/v2/putAxoLogs/", logs.getPath());
        // The body is URL-encoded, so it is decoded before the JSON ids are searched for.
        String sent = java.net.URLDecoder.decode(logs.getBody().readUtf8(), "UTF-8");
        assertTrue(sent, sent.contains("\"id\":\"log-1\"") && sent.contains("\"id\":\"log-2\""));
        // The log upload finishes on another thread; this polls the flag up to 200 times at 25 ms,
        // about 5 seconds.
        for (int i = 0; i < 200 && new UserPrefs(app).isUploadingLogs(); i++) {
            Thread.sleep(25);
        }
        // No row may still be unsynced once the upload has finished.
        try (android.database.Cursor c = db.rawQuery("SELECT count(*) FROM HostAppLogsTable WHERE SYNCED = ?", new String[]{"0"})) {
            c.moveToFirst();
            assertEquals(0, c.getInt(0));
        }
    }

    @Test
    public void dataSyncSendsDoneRecordsRemovesAcceptedOnesAndReportsRejectedOnes() throws Exception {
        android.database.sqlite.SQLiteDatabase db = DataStore.DatabaseHelper.getInstance().getWritableDatabase();
        // Two records marked DONE, both expected in the data request.
        for (String uid : new String[]{"afo-ok", "afo-bad"}) {
            android.content.ContentValues row = new android.content.ContentValues();
            row.put("ASSET_FORM_OBJECT_UID", uid);
            row.put("KEY_STATUS", "DONE");
            row.put("FIELD_VALUE_JSON", "[]");
            assertTrue(db.insert("AssetFormObjectsTable", null, row) > 0);
        }
        // The reply rejects only afo-bad and names it Audit 9.
        reply("/api/v3/syncdata/", new MockResponse().setBody(DATA_OK.replace("\"form_objects\":[]",
                "\"form_objects\":[{\"id\":\"afo-bad\",\"status\":\"failed\",\"name\":\"Audit 9\"}]")));
        new SysPrefs(app).setAppForeground();

        assertTrue(new SyncStarter().startDataOnlySync());
        runStartedSync();

        String body = java.net.URLDecoder.decode(next().getBody().readUtf8(), "UTF-8");
        assertTrue(body, body.contains("\"afoid\":\"afo-ok\"") && body.contains("\"afoid\":\"afo-bad\""));
        // The accepted record is removed from the table and the rejected one is kept.
        assertEquals(0, count(db, "afo-ok"));
        assertEquals(1, count(db, "afo-bad"));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertNotNull("no failure report", shown);
        assertEquals(com.zalretix.Sync.handler.ErrorDialog.class.getName(), shown.getComponent().getClassName());
        assertTrue(shown.getStringExtra("com.axonator.extras.DETAILS").contains("Audit 9"));
    }

    /**
     * Counts the rows for one record uid; 0 means the row is gone.
     */
    private static int count(android.database.sqlite.SQLiteDatabase db, String uid) {
        try (android.database.Cursor c = db.rawQuery(
                "SELECT count(*) FROM AssetFormObjectsTable WHERE ASSET_FORM_OBJECT_UID = ?", new String[]{uid})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void errorDialogsOnScreenShowTheLatestFailureDeliveredToThem() throws Exception {
        new SysPrefs(app).setAppForeground();
        String failed = "{\"status\":\"success\",\"apps_resp\":{\"status\":\"failed\",\"reason\":\"%s\"}}";
        reply("/api/v2/syncappsV3/", new MockResponse().setBody(String.format(failed, "Org disabled")));
        reply("/api/v2/syncappsV3/", new MockResponse().setBody(String.format(failed, "Licence expired")));
        Intent[] reports = new Intent[2];
        // Two app-only syncs in turn, each failing with its own reason and each leaving one
        // ErrorDialog intent.
        for (int i = 0; i < 2; i++) {
            shadowOf(app).clearStartedServices();
            assertTrue(new SyncStarter().startAppOnlySync());
            runStartedSync();
            reports[i] = shadowOf(app).getNextStartedActivity();
        }
        // The second report reaches the single-top dialog already on screen.
        Robolectric.buildActivity(ErrorDialog.class, reports[0]).setup().newIntent(reports[1]);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog message is expected to end with the second reason, not the first.
        assertTrue(message.getText().toString(), message.getText().toString().endsWith("Licence expired"));

        // The offline report follows the same path: a second intent with new DETAILS reaches the
        // screen already open.
        ErrorDialogs.showNoInternetDialog();
        Intent offline = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(NoInternetConnectionErrorDialog.class, offline).setup()
                .newIntent(new Intent(offline).putExtra("com.axonator.extras.DETAILS", "Still offline"));
        message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString(), message.getText().toString().endsWith("Still offline"));
    }
}
