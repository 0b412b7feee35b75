/*
 * Robolectric tests that drive the home grid, the app home and the app details screens as a
 * logged-in user, with network calls going to a local MockWebServer. Setup gives each test its own
 * database helper, starts the server, points the app at it, parses a login-shaped user response
 * and sets the logged-in flag. Teardown stops the server. Tests that need apps write them with
 * storeApp before building an activity, then check the adapter counts, started activities and
 * services, dialogs and the requests the server recorded.
 */
package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.waitFor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalretix.Sync.SyncService;
import com.zalretix.digitalclipboard.R;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.db2.DataStore;
import com.zalretix.Utilities.apiparser.parser.UserOrgJSONParser;
import app.model.FormSummary;
import app.prefs.UserPrefs;

import testsupport.AppTestSupport;

/** Home (app grid, sync, logout), app home and app details, for a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreensTest {

    /**
     * A fresh server for each test, started in setup and shut down after it, so requests and
     * queued responses never carry over between tests.
     */
    private MockWebServer server;
    private Context app;

    @Before
    public void loggedInAgainstLocalServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The database helper is a process-wide singleton: each test gets one on its own file.
        AppTestSupport.resetSingleton(DataStore.DatabaseHelper.class);
        // Started before pointAt, because the server has no port or URL to hand over until start
        // returns.
        server = new MockWebServer();
        server.start();
        AppTestSupport.pointAt(server);
        // The user as a successful login leaves it.
        new UserOrgJSONParser().parseResponse(new JSONObject("{\"oud\":\"org-1\",\"uud\":\"user-1\","
                + "\"u\":{\"uid\":7,\"uname\":\"Ann Lee\",\"email\":\"ann@example.com\",\"uorg\":\"Acme\"}}"));
        new UserPrefs(app).setLoggedIn(true);
    }

    @After
    public void stopServer() throws Exception {
        // Shutting down after each test frees the port and the server's threads before the next
        // test starts its own server.
        server.shutdown();
    }

    /** Stores an app the way the app sync parses one from the server. */
    private FormSummary storeApp(int id, String name) throws Exception {
        // The JSON uses the short keys FormSummary is built from; the first test shows that the
        // value under "a" comes back as the APP_ID extra.
        FormSummary form = new FormSummary(new JSONObject().put("a", id).put("n", name).put("v", "1.0")
                .put("desc", "d").put("i", "/icon.png").put("o", "me").put("vu", ""));
        DataStore store = new DataStore(app).useHelper();
        store.insertApp(form);
        // reset is called once the insert is done, before any activity is built.
        store.reset();
        return form;
    }

    @Test
    public void storedAppsFillTheGridByTitleAndATapOpensAppHome() throws Exception {
        storeApp(11, "Inspections");
        storeApp(12, "audits");
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        // Runs work posted to the main looper during setup, so the adapter holds the stored apps
        // before the count is read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = home.findViewById(R.id.GridViewActHome).findViewById(R.id.ax_custom_recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Robolectric does no layout pass here, so the grid is measured and laid out on an exact
        // 1080x1920 frame. Without it, no view holders are bound and
        // findViewHolderForAdapterPosition returns null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Position 1 must be id 11. With a case-insensitive title sort, "audits" comes before
        // "Inspections", so position 1 is Inspections. A case-sensitive sort would put
        // "Inspections" first, and the tap would send 12.
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ActAppHome.class.getName(), next.getComponent().getClassName());
        assertEquals(11, next.getIntExtra("com.axonator.extras.APP_ID", -1));
    }

    @Test
    public void homeWithoutAppsStartsAnAppSync() throws Exception {
        Robolectric.buildActivity(ActHome.class).setup();
        // The sync may start off the main thread, so this polls with peek, which leaves the intent
        // in place for getNextStartedService to take.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no sync started", sync);
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_APPS", false));
    }

    @Test
    public void confirmedLogoutTellsServerClearsUserAndReturnsToLogin() throws Exception {
        storeApp(11, "Inspections");
        storeApp(12, "Audits");
        // A forced logout first pushes pending local data, then logs out.
        server.setDispatcher(new Dispatcher() {
            // A path-based dispatcher answers the sync and logout calls in whatever order and
            // number they arrive; an enqueue queue would depend on order. Any other path gets 404.
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("/api/v3/syncdata/".equals(request.getPath()))
                    return new MockResponse().setBody("{\"data_resp\":{\"status\":\"success\"}}");
                if ("/api/v2/logout/".equals(request.getPath()))
                    return new MockResponse().setBody("{\"logout\":{\"status\":\"success\"}}");
                return new MockResponse().setResponseCode(404);
            }
        });
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        home.onItemClick(6);
        // Lets the confirmation dialog show before the test fetches it.
        shadowOf(Looper.getMainLooper()).idle();
        // The cast assumes the screen shows an AppCompat dialog, and it throws if a platform
        // AlertDialog appears instead.
        androidx.appcompat.app.AlertDialog confirm = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Logout goes through the network, so the test waits until the activity finishes rather
        // than asserting at once.
        waitFor(home::isFinishing);
        boolean loggedOut = false;
        // Drains every recorded request, waiting up to one second for each, and stops after a
        // second with none. The logout POST may follow the data push, so the check runs over all
        // of them.
        for (RecordedRequest r; (r = server.takeRequest(1, TimeUnit.SECONDS)) != null; ) {
            loggedOut |= "/api/v2/logout/".equals(r.getPath()) && "POST".equals(r.getMethod());
        }
        assertTrue("logout not sent", loggedOut);
        assertTrue(home.isFinishing());
        assertEquals(ActLogin.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertFalse(new UserPrefs(app).isLoggedIn());
    }

    @Test
    public void appHomeShowsStoredAppSyncsItsDataAndOpensItsDetails() throws Exception {
        storeApp(12, "Audits");
        Intent open = new Intent(app, ActAppHome.class).putExtra("com.axonator.extras.APP_ID", 12);
        ActAppHome appHome = Robolectric.buildActivity(ActAppHome.class, open).setup().get();
        assertEquals("Audits", ((TextView) appHome.findViewById(R.id.txtappname)).getText().toString());

        appHome.findViewById(R.id.dataSync).performClick();
        Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("no data sync started", sync);
        // The default of true on the apps extra means this assertion only passes if the extra is
        // present and set to false.
        assertTrue(sync.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_DATA", false));
        assertFalse(sync.getBooleanExtra("com.axonator.extras,SHOULD_SYNC_APPS", true));

        appHome.findViewById(R.id.imgappinfo).performClick();
        Intent details = shadowOf(appHome).getNextStartedActivity();
        assertEquals(ActAppSetting.class.getName(), details.getComponent().getClassName());
        // The details screen is built from the started intent itself, so it gets the same app id
        // the app home passed on.
        ActAppSetting setting = Robolectric.buildActivity(ActAppSetting.class, details).setup().get();
        assertFalse(setting.isFinishing());
        RecyclerView list = setting.findViewById(R.id.setting_list);
        assertTrue(list.getAdapter().getItemCount() > 0);
    }

    @Test
    public void appHomeForAnUnknownAppCloses() {
        Intent open = new Intent(app, ActAppHome.class).putExtra("com.axonator.extras.APP_ID", 99);
        // App id 99 is never stored, so the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(ActAppHome.class, open).setup().get().isFinishing());
    }
}
