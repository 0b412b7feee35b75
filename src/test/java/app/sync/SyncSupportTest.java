/*
 * Runs under Robolectric against the app's database, preferences and shadowed notification and
 * download services to check the work around a sync. A connectivity broadcast either posts a
 * reminder while the app is in the background or, in the foreground, starts the sync service for
 * data only. removeSyncedEntries deletes synced rows together with their files and download
 * entries unless the record's app manifest keeps data on sync. Confirming the clear-data dialog
 * shows a toast and sends a badge-update status, and the download helpers queue one cookie-bearing
 * request per missing attachment. The sync and file-check managers report through listeners while
 * idleUntil pumps the main looper.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;

import app.db2.DataStore.DatabaseHelper;
import app.download.DownloadHelper;
import app.prefs.ClientPrefs;
import app.prefs.SysPrefs;
import app.util.AppUtils;

/** Sync reminders on reconnect, clean-up after a data sync, app data clear and attachment downloads. */
@RunWith(RobolectricTestRunner.class)
public class SyncSupportTest {

    /**
     * Fetched fresh in setUp for each test; the broadcasts, services and preferences below all go
     * through it.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the logged-in flag is already stored when the test
        // body starts.
        app.getSharedPreferences("user_prefs", Context.MODE_PRIVATE).edit().putBoolean("isLoggedIn", true).commit();
    }

    /**
     * Asks the DatabaseHelper singleton for a writable handle on every call instead of keeping one
     * in a field.
     */
    private SQLiteDatabase db() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }

    /**
     * Inserts a bare form-object row whose field values are an empty JSON array, so it names no
     * attachments. insert returns -1 on failure, and the assertion turns that into a test failure
     * instead of a silently missing row.
     */
    private void insertRecord(String uid, String status) {
        ContentValues row = new ContentValues();
        row.put("ASSET_FORM_OBJECT_UID", uid);
        row.put("KEY_STATUS", status);
        row.put("FIELD_VALUE_JSON", "[]");
        assertTrue(db().insert("AssetFormObjectsTable", null, row) > 0);
    }

    /**
     * Counts rows for one uid through a bound parameter. count(*) always yields exactly one row,
     * so moveToFirst needs no check, and try-with-resources closes the cursor.
     */
    private int countRecords(String uid) {
        try (Cursor c = db().rawQuery("SELECT count(*) FROM AssetFormObjectsTable WHERE ASSET_FORM_OBJECT_UID = ?",
                new String[]{uid})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Sends the system connectivity action to the app's registered receivers. Idling the main
     * looper then runs those receivers before the caller asserts.
     */
    private void reconnect() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reconnectInBackgroundPostsReminderWithDataSyncAction() throws Exception {
        // A finished DONE row, so data is waiting to sync when the connection returns.
        insertRecord("afo-r", "DONE");
        // Marks the app as backgrounded before the broadcast; the next test flips this and expects
        // a started service instead of a notification.
        new SysPrefs(app).setAppBackground();
        reconnect();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The reminder is looked up by tag appSync and id -1; any other tag or id gives null and
        // fails the next assertion.
        Notification reminder = shadowOf(nm).getNotification("appSync", -1);
        assertNotNull("no reminder", reminder);
        assertEquals("Sync Data", reminder.actions[0].title.toString());
        // getSavedIntent unwraps the PendingIntent behind the action button so its target and
        // extras can be read. The app-sync extra is read with a default of true, so assertFalse
        // passes only when that extra is present and false.
        Intent sync = shadowOf(reminder.actions[0].actionIntent).getSavedIntent();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_DATA", false));
        assertFalse(sync.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_APPS", true));
    }

    @Test
    public void reconnectInForegroundStartsDataOnlySync() {
        // No record is inserted here, yet a sync is still expected to start.
        new SysPrefs(app).setAppForeground();
        reconnect();

        // getNextStartedService removes and returns the oldest intent passed to startService; null
        // means nothing was started.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no sync started", started);
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_DATA", false));
        assertFalse(started.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_APPS", true));
    }

    @Test
    public void syncedRecordItsFileAndDownloadEntryAreRemoved() throws Exception {
        // Two DONE rows, but only afo-1 is passed in as synced, so afo-2 surviving shows the
        // delete is limited to the listed uids.
        insertRecord("afo-1", "DONE");
        insertRecord("afo-2", "DONE");
        // A real file plus a queued download for the same name, so the test can watch both the
        // file and the download entry disappear.
        File file = new File(Axonator.getStorageDirectory(), "ax_photo.jpg");
        assertTrue(file.createNewFile());
        DownloadHelper.enqueueDownload(android.net.Uri.parse(AppUtils.apiV2Url + "/m/ax_photo.jpg"),
                Axonator.getStorageDirectory(), "ax_photo.jpg");

        // The lists are copied into ArrayLists, which accept add and remove; a bare singletonList
        // throws UnsupportedOperationException on either.
        List<String> files = new ArrayList<>(Collections.singletonList(file.getAbsolutePath()));
        // Arguments: the synced uids, an empty second list, and the file paths to clear.
        DataSyncHelper.removeSyncedEntries(new ArrayList<>(Collections.singletonList("afo-1")), new ArrayList<>(), files);

        assertEquals(0, countRecords("afo-1"));
        assertEquals(1, countRecords("afo-2"));
        assertFalse(file.exists());
        // findIdByUri returns -1 when no download entry matches the file name.
        assertEquals(-1, DownloadHelper.findIdByUri("ax_photo.jpg"));
    }

    @Test
    public void syncedRecordKeptOnTheDeviceKeepsItsFile() throws Exception {
        // The app row's manifest sets data_delete_on_sync to false, and the form row links to it
        // through APP_ID 3.
        db().execSQL("INSERT INTO appsTable (KEY_ID, APP_TITLE, APP_VERSION, KEY_BADGE_COUNT, manifest) "
                + "VALUES (3, 'Pumps', '2', 0, '{\"data_delete_on_sync\":false}')");
        db().execSQL("INSERT INTO formsTable (FORM_ID, FORM_NAME, FORM_TYPE, APP_ID) VALUES (21, 'Inspection', 'A', 3)");
        ContentValues row = new ContentValues();
        row.put("ASSET_FORM_OBJECT_UID", "afo-k");
        row.put("ASSET_FORM_ID", 21);
        row.put("KEY_STATUS", "DONE");
        // The image widget's value is itself a JSON string naming ax_keep.jpg, the file created
        // below. The row points at form 21 and so at app 3.
        row.put("FIELD_VALUE_JSON", "[{\"type\":\"imagecapture-widget\",\"value\":\"[{\\\"name\\\":\\\"ax_keep.jpg\\\"}]\"}]");
        assertTrue(db().insert("AssetFormObjectsTable", null, row) > 0);
        File file = new File(Axonator.getStorageDirectory(), "ax_keep.jpg");
        assertTrue(file.createNewFile());

        List<String> files = new ArrayList<>(Collections.singletonList(file.getAbsolutePath()));
        DataSyncHelper.removeSyncedEntries(new ArrayList<>(Collections.singletonList("afo-k")), new ArrayList<>(), files);

        // Unlike the previous test, both the row and its file remain.
        assertEquals(1, countRecords("afo-k"));
        assertTrue(file.exists());
    }

    @Test
    public void confirmedAppDataClearShowsToastAndUpdatesBadges() {
        // A fully set-up Activity is needed to host the confirmation dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> statuses = new ArrayList<>();
        // Records every status string sent on the local broadcast manager during the test. The
        // list is compared whole at the end, so an extra or a missing status fails.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("com.axonator.extras.SYNC_STATUS"));
            }
        }, new IntentFilter("com.axonator.actions.SYNC_STATUS_CHANGED"));

        // Only shows the dialog; the clear and its effects are checked after the positive button
        // is clicked.
        DataSyncHelper.confirmClearAppData(42, activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper before the toast and the status
        // list are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(com.zalretix.digitalclipboard.R.string.msg_app_data_cleared_successfully),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("syncUpdateBadges"), statuses);
    }

    @Test
    public void missingAttachmentIsDownloadedOnceWithSessionCookies() {
        // These three stored session values are expected, in this order, inside a single Cookie
        // header.
        ClientPrefs prefs = new ClientPrefs(app);
        prefs.setCsrf("c1");
        prefs.setSessionId("s1");
        prefs.setIshout("t1");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);

        // Called twice with the same path. Because only one request is counted below, the second
        // call must find the queued entry and queue nothing new.
        DownloadHelper.ensureAllDownloaded(Collections.singletonList("/media/app_data/dm_sheet.pdf"));
        DownloadHelper.ensureAllDownloaded(Collections.singletonList("/media/app_data/dm_sheet.pdf"));

        assertEquals(1, shadow.getRequestCount());
        long id = DownloadHelper.findIdByUri("dm_sheet.pdf");
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
        // The relative path is appended to AppUtils.apiV2Url to form the download URL.
        assertEquals(AppUtils.apiV2Url + "/media/app_data/dm_sheet.pdf", request.getUri().toString());
        String cookie = null;
        // Scans every header for Cookie; if none is present, cookie stays null and the equality
        // check fails.
        for (android.util.Pair<String, String> h : request.getRequestHeaders()) {
            if ("Cookie".equals(h.first)) cookie = h.second;
        }
        // Traced format: csrftoken=c1; then sessionid=s1; then ishoutToken=t1;, each pair ending
        // in a semicolon with no spaces.
        assertEquals("csrftoken=c1;sessionid=s1;ishoutToken=t1;", cookie);
        // The destination is the storage directory under the path's last segment, dm_sheet.pdf.
        assertEquals(new File(Axonator.getStorageDirectory(), "dm_sheet.pdf").getAbsolutePath(),
                request.getDestination().getPath());

        // reported done but the file is gone: the entry is replaced by a fresh download
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        DownloadHelper.ensureAllDownloaded(Collections.singletonList("/media/app_data/dm_sheet.pdf"));
        long again = DownloadHelper.findIdByUri("dm_sheet.pdf");
        // The id changes while the shadow still holds one request, so the old request was removed
        // when the new one was queued.
        assertTrue(again != -1 && again != id);
        assertEquals(1, shadow.getRequestCount());
    }

    /**
     * Polls done up to 200 times. Each round sleeps 25 ms of wall time and advances the main
     * looper 500 ms of fake time, so at most about 5 s real and 100 s looper time pass. It then
     * returns quietly and leaves the failure to the caller's assertions.
     */
    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // the download poll reschedules itself on the main looper every 2 s
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
    }

    @Test
    public void downloadProgressReportsSavedFileAndFinishes() throws Exception {
        // A CopyOnWriteArrayList, because listener callbacks may arrive on another thread while
        // idleUntil reads the list.
        List<String> events = new java.util.concurrent.CopyOnWriteArrayList<>();
        sync.SyncManager manager = new sync.SyncManager();
        manager.setListener(new sync.SyncTask.SyncListener() {
            @Override public void onSyncProgress(String refId, int progress, int success, int error) { events.add("progress " + progress); }
            @Override public void onFinished(String refId) { events.add("finished " + refId); }
            @Override public void onRecordSaved(String refId, String recordId, app.download.DownloadInfo info) { events.add("saved " + recordId); }
            @Override public void onRecordFailed(String refId, String recordId, app.download.DownloadInfo info) { events.add("failed " + recordId); }
        });
        sync.SyncJob job = new sync.SyncJob();
        // A one-key job. Once started, the manager has a download queued for that path, found
        // below by file name and marked complete with 10 of 10 bytes.
        job.setKeys(Collections.singletonList("/media/app_data/dm_manual.pdf"));
        manager.start("task-1", job);

        ShadowDownloadManager shadow = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(DownloadHelper.findIdByUri("dm_manual.pdf")));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request.setTotalSize(10);
        request.setBytesSoFar(10);
        // Waits for onFinished, then idles 2 s more so any late callback lands in events and
        // breaks the exact-list check.
        idleUntil(() -> events.contains("finished task-1"));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

        // A progress 0 event may or may not come before completion, so it is dropped.
        // remove(Object) drops only the first occurrence, and any other progress value still fails
        // the comparison.
        events.remove("progress 0");
        // saved is reported with the file name as the record id, then finished with the task id.
        assertEquals(java.util.Arrays.asList("saved dm_manual.pdf", "finished task-1"), events);
        assertTrue(job.isDone());
    }

    @Test
    public void fileCheckCountsPresentAndMissingFiles() throws Exception {
        // Only dm_here.png exists on disk and dm_gone.png does not, so the expected counts are
        // total 2, downloaded 1, missing 1.
        assertTrue(new File(Axonator.getStorageDirectory(), "dm_here.png").createNewFile());
        // An array lets the lambda store results. counts[0] stays 0 until the listener fires,
        // which is what idleUntil waits for.
        int[] counts = new int[3];
        filecheck.FileCheckManager manager = new filecheck.FileCheckManager();
        manager.setListener((appId, total, downloaded, missing) -> {
            counts[0] = total;
            counts[1] = downloaded;
            counts[2] = missing;
        });
        filecheck.AppFileList list = new filecheck.AppFileList();
        list.setFiles(java.util.Arrays.asList("/media/x/dm_here.png", "/media/x/dm_gone.png"));
        manager.startCheck("7", list);
        idleUntil(() -> counts[0] > 0);

        assertEquals(2, counts[0]);
        assertEquals(1, counts[1]);
        assertEquals(1, counts[2]);
    }
}
