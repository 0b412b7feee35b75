/*
 * Opens ActHome and MapActivity under Robolectric as a signed-in user and checks how each asks for
 * runtime permissions. The checks cover the request its shadow records (code and permission list),
 * the rationale dialog or snackbar, the toast or snackbar once asking is over, and the settings
 * page offered last. Rationale answers are set on the package manager shadow before a screen
 * opens, because each screen decides what to do while it starts. setUp gives each test a fresh
 * database, a mock server with queued 404s and a logged-in flag.
 */
package permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.zalretix.Acts.ActHome;
import com.zalretix.Utilities.apiparser.parser.UserOrgJSONParser;
import com.zalretix.digitalclipboard.R;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db2.DataStore;
import app.permissions.PermissionUtils;
import app.prefs.UserPrefs;

import testsupport.AppTestSupport;

/**
 * The runtime-permission prompt the home screen opens at start (BasicAccessPermission on the
 * PermissionActivity flow): system request, rationale, and the hint once refused for good.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionPromptTest {

    private Application ctx;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        AppTestSupport.resetSingleton(DataStore.DatabaseHelper.class);
        server = new MockWebServer();
        // Twenty 404s are queued before the server starts, so each start-up request from the
        // screens opened in a test is answered at once.
        for (int i = 0; i < 20; i++) {
            server.enqueue(new MockResponse().setResponseCode(404));
        }
        server.start();
        AppTestSupport.pointAt(server);
        // Runs a fixed user-and-organisation response through UserOrgJSONParser; together with
        // setLoggedIn, this lets ActHome open as for a signed-in user.
        new UserOrgJSONParser().parseResponse(new JSONObject("{\"oud\":\"org-1\",\"uud\":\"user-1\","
                + "\"u\":{\"uid\":7,\"uname\":\"Ann Lee\",\"email\":\"ann@example.com\",\"uorg\":\"Acme\"}}"));
        new UserPrefs(ctx).setLoggedIn(true);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ActHome openHome() {
        // setup() drives the activity through create, start and resume, and the idle then runs
        // whatever it posted.
        ActHome home = Robolectric.buildActivity(ActHome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void homeAsksForTheBasicPermissionsUntilTheyAreGranted() {
        ShadowActivity.PermissionsRequest asked = shadowOf(openHome()).getLastRequestedPermission();
        // The basic permissions are asked for together under request code 111.
        assertEquals(111, asked.requestCode);
        assertArrayEquals(PermissionUtils.BASIC_PERMISSIONS, asked.requestedPermissions);

        shadowOf(ctx).grantPermissions(PermissionUtils.BASIC_PERMISSIONS);
        // Once all are granted, a newly opened home asks for nothing.
        assertNull(shadowOf(openHome()).getLastRequestedPermission());
    }

    @Test
    public void refusedForGoodTheHomeShowsTheSettingsHintInsteadOfAsking() {
        openHome();
        // denied with "don't ask again": the system gives no rationale any more
        ActHome again = openHome();
        // The second home does not ask again, so whether it asked before must outlive the first
        // activity instance.
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(ctx.getString(R.string.permission_feature_basic_never_explanation_dialog_message),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rationaleComesFirstAndItsOkAsksTheSystem() {
        // A rationale for ACCESS_FINE_LOCATION alone is enough for home to show its dialog before
        // any request.
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        ActHome home = openHome();
        assertNull(shadowOf(home).getLastRequestedPermission());
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(rationale.isShowing());

        // The positive button makes the system request with code 111 and closes the dialog.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(111, shadowOf(home).getLastRequestedPermission().requestCode);
        assertTrue(!rationale.isShowing());
    }

    private com.zalretix.Widgets.Fragments.MapActivity openMap() {
        // Each shape kind is switched on with the string "1".
        android.content.Intent intent = new android.content.Intent(ctx, com.zalretix.Widgets.Fragments.MapActivity.class)
                .putExtra("com.axonator.extras.IS_SHOW_POINT", "1")
                .putExtra("com.axonator.extras.IS_SHOW_POLYGON", "1")
                .putExtra("com.axonator.extras.IS_SHOW_POLYLINE", "1");
        com.zalretix.Widgets.Fragments.MapActivity map =
                Robolectric.buildActivity(com.zalretix.Widgets.Fragments.MapActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    private static android.widget.TextView snackbarText(android.app.Activity activity) {
        // The snackbar's own text view, found through the window's decor view.
        return activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
    }

    @Test
    public void mapExplainsLocationInASnackbarThenAsksAndLaterPointsToSettings() {
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        com.zalretix.Widgets.Fragments.MapActivity map = openMap();
        assertNull(shadowOf(map).getLastRequestedPermission());
        // With a rationale due, the map shows its explanation in a snackbar and does not ask yet.
        assertEquals(ctx.getString(R.string.permission_feature_location_sort_tasks_never_explanation_dialog_message),
                snackbarText(map).getText().toString());

        // The snackbar action asks for fine and then coarse location under request code 112.
        map.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        assertEquals(112, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                asked.requestedPermissions);

        // refused for good: the next map offers the app's settings page
        shadowOf(ctx.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, false);
        com.zalretix.Widgets.Fragments.MapActivity again = openMap();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertEquals(ctx.getString(R.string.permission_feature_location_sort_tasks_never_ask_snackbar_message),
                snackbarText(again).getText().toString());
        again.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        // The settings screen is started through the application, so the application's shadow
        // records it; its data URI names this app's package.
        android.content.Intent settings = shadowOf(ctx).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + ctx.getPackageName(), settings.getData().toString());
    }
}
