/*
 * Runs the app's HTTP client against a MockWebServer that is started fresh for each test. It
 * checks that cookies set by a login reply are sent back on later calls and that form and
 * multipart bodies arrive as expected. It also checks that error statuses and failed bodies come
 * back as ApiException with a given code. The last test feeds hand-made ApiExceptions to
 * ErrorHandler and checks that each one puts up a dialog or a fragment. setUp first points the
 * client at the new server, then drops the ApiClient2 singleton and cancels any sync search still
 * pending, so no state from an earlier test reaches this server.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import com.zalretix.Utilities.audiorecorder.Axonator;

import app.request.ErrorHandler;
import app.util.AppUtils;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import testsupport.AppTestSupport;

/** HTTP transport (cookies, form and multipart bodies, status mapping) and ErrorHandler's screens. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        AppTestSupport.pointAt(server);
        // the singleton keeps the Application of the test that built it
        AppTestSupport.resetSingleton(ApiClient2.class);
        // a task search left retrying by an earlier sync would take this server's replies
        java.lang.reflect.Field pending = app.db2.SyncUtils.class.getDeclaredField("syncRequest");
        pending.setAccessible(true);
        // The field is static, hence get(null), and it is cancelled only when a request is left in
        // it.
        if (pending.get(null) != null) ((app.request.CancelRequest) pending.get(null)).cancel();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A one-entry form map for request bodies.
     */
    private static Map<String, String> form(String k, String v) {
        Map<String, String> m = new HashMap<>();
        m.put(k, v);
        return m;
    }

    @Test
    public void loginCookiesAreStoredAndSentWithTheNextRequest() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"login\":{\"status\":\"success\"}}")
                .addHeader("Set-Cookie", "csrftoken=c1; Path=/")
                .addHeader("Set-Cookie", "sessionid=s1; Path=/; HttpOnly")
                .addHeader("Set-Cookie", "ishoutToken=t1; Path=/"));
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));

        ApiClient client = Axonator.getWebClient();
        // The value a b&c checks the form encoding: the space is sent as %20 rather than +, and &
        // as %26.
        JSONObject login = client.postJson(AppUtils.loginUrl, null, null, form("username", "a b&c"), "tag");
        assertEquals("success", login.getJSONObject("login").getString("status"));
        // The PUT comes after the login so that its headers show what the login reply left behind.
        client.putJson(AppUtils.apiV2Url + "/x/", null, null, form("data", "{\"k\":1}"), "tag");

        RecordedRequest first = server.takeRequest();
        assertEquals("POST", first.getMethod());
        assertEquals("/api/v2/login/", first.getPath());
        assertTrue(first.getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("username=a%20b%26c", first.getBody().readUtf8());

        RecordedRequest second = server.takeRequest();
        assertEquals("PUT", second.getMethod());
        // All three cookies come back in the order they were set, each ended by a semicolon with
        // no space. The csrftoken value is also repeated in X-CSRFToken.
        assertEquals("csrftoken=c1;sessionid=s1;ishoutToken=t1;", second.getHeader("Cookie"));
        assertEquals("c1", second.getHeader("X-CSRFToken"));
        // Exactly one Referer header: neither none nor one per call.
        assertEquals(1, second.getHeaders().values("Referer").size());
        assertNotNull(second.getHeader("Device-Id"));
    }

    @Test
    public void multipartUploadSendsFieldsAndEachFileAsItsOwnPart() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
        // The file has an extension no MIME type is known for; it is still sent as a part.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ax_1.unknownext");
        try (FileWriter w = new FileWriter(file)) {
            w.write("payload");
        }
        Axonator.getWebClient().uploadFiles(AppUtils.syncDataUrl, null, null, form("md", "{}"),
                Collections.singletonList(file.getAbsolutePath()), null, "tag");

        RecordedRequest req = server.takeRequest();
        assertEquals("/api/v3/syncdata/", req.getPath());
        assertTrue(req.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = req.getBody().readUtf8();
        assertTrue(body.contains("name=\"md\""));
        // Each file becomes its own part, and both the part name and the filename are the file's
        // name.
        assertTrue(body.contains("name=\"ax_1.unknownext\"; filename=\"ax_1.unknownext\""));
        assertTrue(body.contains("payload"));
    }

    @Test
    public void statusAndBodyErrorsBecomeApiExceptions() {
        // For HTTP error statuses the exception code is the status itself, whatever the body is,
        // empty JSON or HTML.
        assertError(new MockResponse().setResponseCode(401).setBody("{}"), 401, null);
        assertError(new MockResponse().setResponseCode(403).setBody("{}"), 403, null);
        assertError(new MockResponse().setResponseCode(502).setBody("<html/>"), 502, null);
        // A 200 whose body says failed: for AX_ERR_99 the code becomes -99, while for DC_ERR_108
        // the code stays 200 and the reason becomes the message.
        assertError(new MockResponse().setBody("{\"status\":\"failed\",\"error_code\":\"AX_ERR_99\"}"), -99, "AX_ERR_99");
        ApiException update = assertError(new MockResponse()
                .setBody("{\"status\":\"failed\",\"error_code\":\"DC_ERR_108\",\"reason\":\"Get 2.1\"}"), 200, "DC_ERR_108");
        assertEquals("Get 2.1", update.getMessage());
        // A 200 whose body is a JSON array rather than an object gives code 3.
        assertError(new MockResponse().setBody("[1,2]"), 3, null);
    }

    @Test
    public void unreachableServerGivesConnectionError() throws Exception {
        String url = AppUtils.loginUrl;
        // The URL still names this server's port, which is closed once the server shuts down, so
        // the request cannot connect.
        server.shutdown();
        try {
            Axonator.getWebClient().postJson(url, null, null, form("a", "b"), "tag");
            fail();
        } catch (ApiException e) {
            assertEquals("Connection Error", e.getTitle());
        }
    }

    /**
     * Queues one reply, makes a GET, and returns the ApiException after checking its code and,
     * when one is given, its error code. A call that does not throw fails the test.
     */
    private ApiException assertError(MockResponse reply, int code, String errorCode) {
        server.enqueue(reply);
        try {
            Axonator.getWebClient().getJson(AppUtils.apiV2Url + "/x/", null, null, "tag");
        } catch (ApiException e) {
            assertEquals(code, e.getCode());
            if (errorCode != null) assertEquals(errorCode, e.getErrorCode());
            return e;
        }
        throw new AssertionError("no error for " + code);
    }

    @Test
    public void errorHandlerShowsOneScreenPerCase() {
        // A plain AppCompat activity gives ErrorHandler a host for its dialogs and fragments.
        Activity activity = Robolectric.buildActivity(androidx.appcompat.app.AppCompatActivity.class).setup().get();
        // AppCompat dialogs built on this activity need an AppCompat theme.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        assertShown(activity, error(403, null));
        assertShown(activity, error(-11, null));
        assertShown(activity, error(200, "DC_ERR_108"));
        assertShown(activity, error(200, "DC_ERR_115"));
        assertShown(activity, error(-99, "AX_ERR_99"));
        // An exception with code 0 and error code 0 is not handled: handleError returns false and
        // shows nothing.
        assertEquals(false, ErrorHandler.handleError(error(0, "0"), activity));

        // The 401 case is checked only after isLoggedIn is stored as true in user_prefs.
        activity.getSharedPreferences("user_prefs", android.content.Context.MODE_PRIVATE).edit()
                .putBoolean("isLoggedIn", true).commit();
        assertShown(activity, error(401, "401"));

        // 502 puts up no dialog but a fragment with a tag, which is added once the main looper has
        // run.
        assertTrue(ErrorHandler.handleError(error(502, "502"), activity));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(((androidx.appcompat.app.AppCompatActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("Server under maintenance page"));
    }

    /**
     * Builds the exception by hand, with a non-null detail message for the screens to show.
     */
    private static ApiException error(int code, String errorCode) {
        ApiException e = new ApiException();
        e.setCode(code);
        e.setErrorCode(errorCode);
        e.setDetailMessage("m");
        return e;
    }

    /**
     * Clears Robolectric's record of dialogs first, so the dialog found afterwards is the one this
     * call put up and not one from an earlier case.
     */
    private static void assertShown(Activity activity, ApiException e) {
        ShadowAlertDialog.reset();
        assertTrue(ErrorHandler.handleError(e, activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog for " + e.getCode() + "/" + e.getErrorCode(), dialog);
        assertTrue(dialog.isShowing());
    }
}
