/*
 * Feeds data bundles to AxFirebaseMessagingService.onMessageReceived and checks what each push
 * leaves behind: rows from Notification.loadAll, the local broadcasts caught by a recorder, the
 * notifications held by Robolectric's NotificationManager shadow, the intents their taps start,
 * and the requests the MockWebServer received. setUp gives each test a fresh database helper,
 * points the app at the mock server and registers the recorder before any push arrives; tearDown
 * undoes both. The last test instead calls NotificationDispatcher.dispatch on extras, as the login
 * screen would, and reads back the activities it started.
 */
package notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActHome;
import com.zalretix.Acts.FinalAFOTabActivity;
import com.zalretix.GCM.AxFirebaseMessagingService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import app.notifications.BaseNotification;

import testsupport.AppTestSupport;

/**
 * Push path: the FCM service hands the data payload to NotificationProcessor, which builds the
 * notification, stores its row, broadcasts it locally and posts it; a tapped push that reaches
 * the login screen is routed by NotificationDispatcher.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    /**
     * The recorder fills this list in delivery order, and actions() reads it in the same order, so
     * an index into one is an index into the other.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application ctx;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // The database helper is a process-wide singleton: each test gets one on its own file.
        AppTestSupport.resetSingleton(app.db2.DataStore.DatabaseHelper.class);
        // Notification icons are fetched from the server: point the app at a local one.
        server = new MockWebServer();
        server.start();
        AppTestSupport.pointAt(server);
        // Only these three actions are recorded, so an empty list means none of them was sent, not
        // that nothing was broadcast.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.axonator.actions.APP_PUBLISHED");
        filter.addAction("com.axonator.actions.APP_UPDATED");
        filter.addAction("com.axonator.actions.NOTIFICATION_RECEIVED");
        LocalBroadcastManager.getInstance(ctx).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() throws Exception {
        // Undoes the registration made in setUp, so the receiver does not outlive its test.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(recorder);
        server.shutdown();
    }

    /**
     * Arguments are key, value pairs put into a Bundle as strings, like an FCM data payload; an
     * odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private void receivePush(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        // Each push gets a new service built by Robolectric.
        AxFirebaseMessagingService service = Robolectric.buildService(AxFirebaseMessagingService.class).get();
        service.onMessageReceived(new RemoteMessage(bundle));
        // LocalBroadcastManager delivers through the main looper, so the recorder sees the
        // broadcasts only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Maps each recorded broadcast to its action and keeps the order.
     */
    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void publishedAppPushStoresARowBroadcastsAndPostsANotificationThatOpensHome() throws Exception {
        // The icon request gets a 404, and the assertions below show the notification is posted
        // anyway.
        server.enqueue(new MockResponse().setResponseCode(404));
        // Counted first, so the check is on the one new row whatever the fresh database starts
        // with.
        int before = new app.model.Notification().loadAll(ctx).size();
        receivePush("notification_type", "app_published", "title", "New app", "body", "Audit v1",
                "app_id", "42", "app_version", "1", "app_icon", "icons/42.png");

        // the row shown on the notifications screen
        List<app.model.Notification> rows = new app.model.Notification().loadAll(ctx);
        assertEquals(before + 1, rows.size());
        app.model.Notification row = null;
        for (app.model.Notification each : rows) {
            // The pushed app_id arrives as the string "42" and is read back as an int. If several
            // rows match, the last one wins; if none does, row stays null and the next line fails.
            if (each.getAppId() == 42) row = each;
        }
        assertEquals("New app", row.getTitle());
        assertEquals(app.model.Notification.NotificationType.NOTIFICATION_APP_PUBLISHED, row.getType());

        // the local broadcasts: the row's own, then the one the screens count tasks with
        assertEquals("com.axonator.actions.APP_PUBLISHED", actions().get(0));
        assertTrue(actions().contains("com.axonator.actions.NOTIFICATION_RECEIVED"));
        // indexOf finds the first NOTIFICATION_RECEIVED, and because both lists share one order it
        // picks the same intent out of broadcasts.
        Intent received = broadcasts.get(actions().indexOf("com.axonator.actions.NOTIFICATION_RECEIVED"));
        BaseNotification carried = (BaseNotification) received.getSerializableExtra("com.axonator.extras.NOTIFICATION");
        // The carried notification's group key is the push's notification_type.
        assertEquals("app_published", carried.getGroupKey());

        // the system notification, its large icon asked for on the app's server
        Notification posted = tray().getNotification("app_published", 42);
        assertNotNull(posted);
        assertEquals("New app", posted.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ActHome.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("com.axonator.extras.SYNC_NOW", false));
        // The icon is fetched off the main thread, so this waits up to five seconds; a timeout
        // gives null and the next line fails. The path is the push's app_icon under /api/v2/.
        RecordedRequest icon = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/icons/42.png", icon.getPath());
    }

    @Test
    public void publishedPushForAnAppOnTheDeviceRecordsItsUpdate() throws Exception {
        app.db2.DataStore store = new app.db2.DataStore(ctx).useHelper();
        // Puts an app on the device first; its JSON carries 9 under "a", the same number as the
        // push's app_id below.
        store.insertApp(new app.model.FormSummary(new org.json.JSONObject().put("a", 9).put("n", "Nine")
                .put("v", "1.0").put("desc", "d").put("i", "/icon.png").put("o", "me").put("vu", "")));
        store.reset();

        receivePush("notification_type", "app_published", "title", "Nine 2.0", "body", "Now 2.0",
                "app_id", "9", "app_version", "2.0");

        app.model.Notification row = null;
        for (app.model.Notification each : new app.model.Notification().loadAll(ctx)) {
            if (each.getAppId() == 9) row = each;
        }
        // A published push for an app already stored is recorded as an update. The row's
        // identifier comes from app_version, so "2.0" gives 2.0, compared with no tolerance.
        assertEquals(app.model.Notification.NotificationType.NOTIFICATION_APP_UPDATED, row.getType());
        assertEquals(2.0, row.getIdentifier(), 0);
        // The broadcast follows the row's type, so APP_UPDATED is sent, not APP_PUBLISHED.
        assertEquals("com.axonator.actions.APP_UPDATED", actions().get(0));
    }

    @Test
    public void openNotificationsScreenListsAPushAsItArrives() {
        // The screen is set up and idled before the push, so the list must change because of the
        // push itself and not on first load.
        com.zalretix.Acts.ActNotifications screen =
                Robolectric.buildActivity(com.zalretix.Acts.ActNotifications.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        receivePush("notification_type", "addedToApp", "title", "Added", "body", "You can use Audits",
                "app_id", "12", "app_version", "1");
        // A further idle for whatever the screen posts in response to the push.
        shadowOf(Looper.getMainLooper()).idle();

        androidx.fragment.app.Fragment list = screen.getSupportFragmentManager().findFragmentByTag("NOTIFICATION_FRAG_TAG");
        com.zalretix.custom.AxListWithEmptyView rows = list.getView().findViewById(com.zalretix.digitalclipboard.R.id.RecyclerViewFragNotification);
        // Exactly one item, because the fresh database held no rows before this push.
        assertEquals(1, rows.getAdapter().getItemCount());
    }

    @Test
    public void silentPushShowsStoresAndBroadcastsNothing() {
        int before = new app.model.Notification().loadAll(ctx).size();
        receivePush("notification_type", "silent_notification", "notification_ids", "[1,2]");

        // A size of 0 means no notification was posted at all, under any tag or id.
        assertEquals(0, tray().size());
        assertEquals(before, new app.model.Notification().loadAll(ctx).size());
        // None of the three recorded actions was sent.
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void taskPushOpensTheTaskOverHomeAndAppHome() {
        // Task pushes carry their own notification_id, which becomes the system id: 555 with no
        // tag, unlike the app pushes that are tagged and numbered by app id.
        receivePush("notification_type", "assign_task", "title", "Task", "body", "Inspect pump",
                "app_id", "7", "app_version", "2", "task_id", "t-9", "afid", "31",
                "assigned_by", "Ann", "notification_id", "555");

        Notification posted = tray().getNotification(555);
        assertNotNull(posted);
        // The sub text is built from assigned_by, so "Ann" gives "Assigned by Ann".
        assertEquals("Assigned by Ann", posted.extras.getString(Notification.EXTRA_SUB_TEXT));
        // The tap starts three activities in order, so backing out of the task screen leads to app
        // 7's home and then to home.
        List<Intent> stack = java.util.Arrays.asList(shadowOf(posted.contentIntent).getSavedIntents());
        assertEquals(3, stack.size());
        assertEquals(ActHome.class.getName(), stack.get(0).getComponent().getClassName());
        assertEquals(ActAppHome.class.getName(), stack.get(1).getComponent().getClassName());
        assertEquals(7, stack.get(1).getIntExtra("com.axonator.extras.APP_ID", 0));
        assertEquals(FinalAFOTabActivity.class.getName(), stack.get(2).getComponent().getClassName());
        // The afid value reaches the task screen unchanged, as a string extra.
        assertEquals("31", stack.get(2).getStringExtra("PUSH_NOTIFICATION_TrackingFOID"));
        assertTrue(actions().contains("com.axonator.actions.NOTIFICATION_RECEIVED"));
    }

    @Test
    public void formTaskPushWaitsForTheTaskSearchAndIsPostedEvenWhenItFails() throws Exception {
        // The 500 makes the task search fail; the assertions show the notification is posted
        // anyway.
        server.enqueue(new MockResponse().setResponseCode(500));
        receivePush("notification_type", "fill_form", "title", "Fill", "body", "Daily check",
                "app_id", "7", "app_version", "2", "task_id", "t-9", "afid", "31", "notification_id", "556");

        // The search is the first request the server records, and it comes before the notification
        // appears.
        RecordedRequest search = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/search/", search.getPath());
        // Polls for up to ten seconds, idling the main looper so results posted back by background
        // work can run.
        long end = System.currentTimeMillis() + 10_000;
        while (tray().getNotification(556) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Notification posted = tray().getNotification(556);
        assertNotNull(posted);
        Intent[] stack = shadowOf(posted.contentIntent).getSavedIntents();
        // Even though the search failed, the tap still ends on the task screen.
        assertEquals(FinalAFOTabActivity.class.getName(), stack[stack.length - 1].getComponent().getClassName());
        assertTrue(actions().contains("com.axonator.actions.NOTIFICATION_RECEIVED"));
    }

    @Test
    public void updatePushOpensThatAppsHomeWithTheUpdateAction() {
        receivePush("notification_type", "app_updated", "title", "Updated", "body", "v3",
                "app_id", "8", "app_version", "3");

        // Tagged "app_updated" and numbered by app id 8.
        Notification posted = tray().getNotification("app_updated", 8);
        assertNotNull(posted);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ActAppHome.class.getName(), tap.getComponent().getClassName());
        assertEquals("com.axonator.actions.HANDLE_APP_UPDATE_NOTIFICATION", tap.getAction());
        assertEquals(8, tap.getIntExtra("com.axonator.extras.APP_ID", 0));
    }

    @Test
    public void dataClearPushesForTwoAppsEachOpenHomeForTheirOwnApp() {
        // One 404 is ready per push, so each push's server request is answered at once instead of
        // waiting on MockWebServer's empty queue.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        receivePush("notification_type", "app_data_clear", "title", "Cleared", "body", "Audits",
                "app_id", "5", "app_version", "1");
        receivePush("notification_type", "app_data_clear", "title", "Cleared", "body", "Pumps",
                "app_id", "7", "app_version", "1");

        // Same tag but different ids, so the second push does not replace the first. The two taps
        // also stay apart: 5 and 7 each reach their own app's home, and the second does not
        // overwrite the first's extras.
        Intent first = shadowOf(tray().getNotification("app_data_clear", 5).contentIntent).getSavedIntent();
        Intent second = shadowOf(tray().getNotification("app_data_clear", 7).contentIntent).getSavedIntent();
        assertEquals(5, first.getIntExtra("com.axonator.extras.APP_ID", 0));
        assertEquals(7, second.getIntExtra("com.axonator.extras.APP_ID", 0));
    }

    /**
     * What ActLogin.handleIntentExtras does with a tapped push's extras (ActLogin itself needs a
     * FirebaseApp, which is not set up here).
     */
    private List<Intent> tapOnLoginScreen(String... keyValues) throws Exception {
        org.json.JSONObject data = new org.json.JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        // dispatch starts from a plain activity, and that activity's shadow records every activity
        // started.
        android.app.Activity login = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        NotificationDispatcher.dispatch(login, data);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = new ArrayList<>();
        Intent next;
        // polled newest first: put them back in start order
        while ((next = shadowOf(login).getNextStartedActivity()) != null) {
            // Inserting at the front reverses the polled order: polled C, B, A gives A, B, C.
            started.add(0, next);
        }
        return started;
    }

    @Test
    public void tappedPushOnTheLoginScreenOpensTheScreenOfItsType() throws Exception {
        List<Intent> updated = tapOnLoginScreen("notification_type", "app_updated", "app_id", "5");
        // The last started intent is the screen the push leads to; any earlier ones sit under it.
        Intent appHome = updated.get(updated.size() - 1);
        assertEquals(ActAppHome.class.getName(), appHome.getComponent().getClassName());
        assertEquals("com.axonator.actions.HANDLE_APP_UPDATE_NOTIFICATION", appHome.getAction());
        assertEquals(5, appHome.getIntExtra("com.axonator.extras.APP_ID", 0));

        // app_deleted reaches the same screen with the delete action and app 6.
        List<Intent> deleted = tapOnLoginScreen("notification_type", "app_deleted", "app_id", "6");
        Intent deletedHome = deleted.get(deleted.size() - 1);
        assertEquals("com.axonator.actions.HANDLE_APP_DELETE_NOTIFICATION", deletedHome.getAction());
        assertEquals(6, deletedHome.getIntExtra("com.axonator.extras.APP_ID", 0));

        // With no app_id, app_published opens home and asks for a sync.
        List<Intent> published = tapOnLoginScreen("notification_type", "app_published");
        Intent home = published.get(published.size() - 1);
        assertEquals(ActHome.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("com.axonator.extras.SYNC_NOW", false));
    }
}
