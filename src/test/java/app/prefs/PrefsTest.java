/*
 * Tests that write through SharedPreferences wrappers and read back through a new wrapper or
 * through a consumer, such as UserSession, AppEnvironment or the static URL fields of AppUtils, so
 * a passing value must have been persisted rather than kept in one instance. They also check that
 * reset and clear methods keep or restore particular values. The analytics test gives the events
 * database helper a fresh singleton, tracks one event and reads the stored row straight from
 * SQLite.
 */
package app.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.analytics.AnalyticsTracker;
import app.model.UserSession;
import app.util.AppEnvironment;
import app.util.AppUtils;

import testsupport.AppTestSupport;

/** SharedPreferences wrappers, the server setting that feeds every URL, and stored analytics events. */
@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    /**
     * The Robolectric application, shared by every wrapper so all of them see the same
     * preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverSettingFeedsEveryUrlAfterUpdateBaseUrl() {
        ApiPrefs prefs = new ApiPrefs(context);
        String server = "http://127.0.0.1:8080";
        prefs.setApiBaseUrl(server);
        prefs.setReferer("http://127.0.0.1:8081");

        // updateBaseUrl rebuilds every static URL from the stored base; each is the base followed
        // by a fixed path, as checked below.
        AppUtils.updateBaseUrl(new ApiPrefs(context).getApiBaseUrl());

        assertEquals(server, AppEnvironment.getServerUrl());
        assertEquals(server, AppUtils.baseUrl);
        assertEquals(server + "/api/v2/login/", AppUtils.loginUrl);
        assertEquals(server + "/api/v2/syncappsV3/", AppUtils.syncAppsUrl);
        assertEquals(server + "/api/v3/syncdata/", AppUtils.syncDataUrl);
        assertEquals(server + "/api/tasks/", AppUtils.tasksUrl);
        assertEquals(server + "/images/media/static_media_files/", AppUtils.mediaUrl);
        assertEquals(server + "/signup/", AppUtils.signupUrl);
        // The referer is stored apart from the base URL and becomes appServerUrl unchanged.
        assertEquals("http://127.0.0.1:8081", AppUtils.appServerUrl);
    }

    @Test
    public void userPrefsAreWhatTheSessionReads() {
        UserPrefs prefs = new UserPrefs(context);
        // UserSession reads the logged-in state from the same preferences that UserPrefs writes.
        assertFalse(UserSession.getInstance(context).isLoggedIn());
        prefs.setLoggedIn(true);
        assertTrue(UserSession.getInstance(context).isLoggedIn());

        prefs.setUploadingLogs(true);
        assertTrue(new UserPrefs(context).isUploadingLogs());
        prefs.setUploadingLogs(false);
        assertFalse(new UserPrefs(context).isUploadingLogs());

        prefs.incrementSyncPageCount();
        prefs.incrementSyncPageCount();
        // Two increments give 2, and a reset returns the count to 0.
        assertEquals(2, prefs.getSyncPageCount());
        prefs.resetSyncPageCount();
        assertEquals(0, prefs.getSyncPageCount());
    }

    @Test
    public void valuesSurviveAndClearsKeepWhatTheyMust() {
        LocationPrefs location = new LocationPrefs(context);
        location.setLatitude(18.520430);
        location.setLongitude(-73.856744);
        // A delta of 0 means the coordinates must come back exactly as written.
        assertEquals(18.520430, new LocationPrefs(context).getLatitude(), 0);
        assertEquals(-73.856744, new LocationPrefs(context).getLongitude(), 0);

        AppPrefs app = new AppPrefs(context);
        app.setOnlineMode(false);
        app.setImageSize(25);
        assertFalse(app.isPaginationEnabled());
        // resetDefaults restores online mode and puts the image size back to 10, over the 25 set
        // above.
        app.resetDefaults();
        assertTrue(app.isOnlineMode());
        assertEquals(10, app.getImageSize());

        SysPrefs sys = new SysPrefs(context);
        sys.setAppForeground();
        sys.incrementFailCountDataSync();
        // clear keeps the foreground flag set while the data sync fail count goes back to 0.
        sys.clear();
        assertTrue(sys.isAppForeground());
        assertEquals(0, sys.getFailCountDataSync());
    }

    @Test
    public void trackedEventIsStoredWithUserAndSuperProperties() throws Exception {
        // The events database helper is a process-wide singleton: give this app its own.
        AppTestSupport.resetSingleton(Class.forName("app.database.DatabaseMigrator$EventsHelper"));
        // The tracker is a singleton, so the user identified here stays attached to the events it
        // tracks later.
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.identifyUser("ann@example.test");

        tracker.trackTaskCreated("t-1", "20");

        // Opened read-only by the path the app uses for its events file.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("analyticsEvents.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT EVENT_JSON FROM AnalyticsEventsTable", null)) {
            // The newest row is read, as earlier rows may exist in the file.
            assertTrue(c.moveToLast());
            JSONObject event = new JSONObject(c.getString(0));
            // The event's own fields sit under the event name, while the user email and the super
            // properties are at the top level.
            assertEquals("t-1", event.getJSONObject("android_adhoc_task_created").getString("task_id"));
            assertEquals("20", event.getJSONObject("android_adhoc_task_created").getString("form_id"));
            assertEquals("ann@example.test", event.getString("email"));
            // The server address is kept out of stored events.
            assertFalse(event.getJSONObject("super").has("android_base_url"));
            assertEquals("release", event.getJSONObject("super").getString("android_build_type"));
        } finally {
            db.close();
        }
    }
}
