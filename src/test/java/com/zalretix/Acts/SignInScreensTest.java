/*
 * Robolectric tests of the release notes, login and password reset screens. Each test gets its own
 * MockWebServer, and the app is pointed at it before any screen is built. Responses are queued in
 * the order the screen will ask for them. takeRequest waits up to ten seconds for each call, and
 * waitFor covers results that come back off the main thread. Assertions cover request paths and
 * form bodies, the saved user preferences, dialog titles and messages, and which activity starts
 * next.
 */
package com.zalretix.Acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.zalretix.digitalclipboard.R;

import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlertDialog;

import app.prefs.UserPrefs;

import testsupport.AppTestSupport;

/** Release notes, log in and password reset, each against a local server where it talks to one. */
@RunWith(RobolectricTestRunner.class)
public class SignInScreensTest {

    private MockWebServer server;
    private Context app;

    @Before
    public void pointAppAtLocalServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started first so pointAt can read its URL; a new server per test means no queued
        // response leaks into the next test.
        server = new MockWebServer();
        server.start();
        AppTestSupport.pointAt(server);
    }

    @After
    public void stopServer() throws Exception {
        // Stops the server so its port and threads do not outlive the test.
        server.shutdown();
    }

    @Test
    public void releaseNotesShowBundledTextAndRecordSeenOnDismiss() {
        ActReleaseNotes notes = Robolectric.buildActivity(ActReleaseNotes.class).setup().get();
        TextView text = notes.findViewById(R.id.release_note_feature);
        assertFalse(text.getText().toString().trim().isEmpty());
        // On a fresh app the release notes count as unseen until they are dismissed.
        assertFalse(new UserPrefs(app).isReleaseNote());

        // One tap must record the notes as seen, start login and finish this screen.
        notes.findViewById(R.id.release_btn_dialog).performClick();

        assertTrue(new UserPrefs(app).isReleaseNote());
        assertEquals(ActLogin.class.getName(),
                shadowOf(notes).getNextStartedActivity().getComponent().getClassName());
        assertTrue(notes.isFinishing());
    }

    @Test
    public void loginShowsServerSettingAndItsVersionOpensReleaseNotes() {
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        EditText url = login.findViewById(R.id.editText_api_url);
        assertTrue(url.isShown());
        // The server field is shown and holds the base URL that ApiPrefs stores.
        assertEquals(new app.prefs.ApiPrefs(app).getApiBaseUrl(), url.getText().toString());
        assertTrue(login.findViewById(R.id.button_restart).isShown());

        login.findViewById(R.id.btnReleaseNotes).performClick();

        assertEquals(ActReleaseNotes.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Types the credentials and taps Login, then returns without waiting. Callers wait for the
     * request or the result themselves.
     */
    private ActLogin openLoginAndSubmit(String email, String password) {
        ActLogin login = Robolectric.buildActivity(ActLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsernameActLogin)).setText(email);
        ((EditText) login.findViewById(R.id.edtPasswordActLogin)).setText(password);
        login.findViewById(R.id.btnLoginLogin).performClick();
        return login;
    }

    @Test
    public void loginPostsCredentialsSavesUserAndOpensHome() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"login\":{\"status\":\"success\",\"oud\":\"org-1\","
                + "\"uud\":\"user-1\",\"delete_apps_on_logout\":false,"
                + "\"u\":{\"uid\":7,\"uname\":\"Ann\",\"email\":\"ann@example.com\",\"uorg\":\"Acme\"}}}"));

        // The email has leading and trailing spaces, yet the body must hold
        // username=ann%40example.com. So the screen has to trim it, and the form encoding turns @
        // into %40.
        ActLogin login = openLoginAndSubmit("  ann@example.com ", "secret");
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("no login request reached the server", request);
        assertEquals("POST", request.getMethod());
        assertEquals("/api/v2/login/", request.getPath());
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("username=ann%40example.com"));
        assertTrue(body, body.contains("password=secret"));
        // A first attempt always sends force_login=false.
        assertTrue(body, body.contains("force_login=false"));

        // The response is handled off the main thread, so this waits for login to finish before
        // reading the next activity.
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("login did not go on", next);
        assertEquals(ActHome.class.getName(), next.getComponent().getClassName());
        UserPrefs user = new UserPrefs(app);
        assertTrue(user.isLoggedIn());
        assertEquals("user-1", user.getUud());
        assertEquals("org-1", user.getOud());
        // The last email goes into a separate kept_prefs file, not into UserPrefs.
        assertEquals("ann@example.com",
                app.getSharedPreferences("kept_prefs", Context.MODE_PRIVATE).getString("lastLoggedInUserEmail", null));
    }

    @Test
    public void loginRefusedByServerShowsReasonAndStays() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"login\":{\"status\":\"failed\",\"error_code\":\"DC_ERR_1\","
                + "\"reason\":\"Wrong password\"}}"));

        ActLogin login = openLoginAndSubmit("ann@example.com", "bad");
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error shown", dialog);
        // The dialog shows the server's reason as its message under a fixed title.
        assertEquals("Wrong password", shadowOf(dialog).getMessage().toString());
        assertEquals("Can't Login", shadowOf(dialog).getTitle().toString());
        assertFalse(login.isFinishing());
        assertFalse(new UserPrefs(app).isLoggedIn());
        // After a refusal the Login button must be usable again.
        assertTrue(login.findViewById(R.id.btnLoginLogin).isEnabled());
    }

    @Test
    public void loginWithBlankEmailAsksNothingOfServer() {
        // A whitespace-only email is rejected on the device. The server counts zero requests, and
        // a dialog is shown instead.
        openLoginAndSubmit("   ", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, server.getRequestCount());
        assertNotNull(ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void forceLoginOfferedForSessionElsewhereResendsWithForce() throws Exception {
        // Two responses are queued in order: the refusal with the DC_ERR_94 code that brings up
        // the offer, then the success for the retry.
        server.enqueue(new MockResponse().setBody("{\"login\":{\"status\":\"failed\",\"error_code\":\"DC_ERR_94\","
                + "\"reason\":\"Logged in on another device\"}}"));
        server.enqueue(new MockResponse().setBody("{\"login\":{\"status\":\"success\",\"delete_apps_on_logout\":false,"
                + "\"u\":{\"email\":\"ann@example.com\"}}}"));

        ActLogin login = openLoginAndSubmit("ann@example.com", "secret");
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no force-login offer", offer);
        // Accepting the offer must send a second login with force_login=true, which then opens
        // home.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecordedRequest retry = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull("force login not sent", retry);
        assertTrue(retry.getBody().readUtf8().contains("force_login=true"));
        waitFor(login::isFinishing);
        assertEquals(ActHome.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordResetSendsEmailAndReportsSent() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"pwdmail\":{\"status\":\"success\"}}"));
        ActResetPassword reset = Robolectric.buildActivity(ActResetPassword.class).setup().get();
        ((EditText) reset.findViewById(R.id.edtUserEmailActResetPassword)).setText("ann@example.com");
        reset.findViewById(R.id.btnSendResetPasswordLinkActResetPassword).performClick();

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertNotNull(request);
        assertEquals("/api/v2/sendForgotPasswordEmail/", request.getPath());
        // The email is form-encoded, so @ arrives as %40.
        assertTrue(request.getBody().readUtf8().contains("email=ann%40example.com"));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Email sent successfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void passwordResetForUnknownEmailShowsServerMessage() throws Exception {
        // The failure carries both a reason and a message; the dialog must show the message, "Not
        // registered".
        server.enqueue(new MockResponse().setBody("{\"pwdmail\":{\"status\":\"failed\",\"reason\":\"Invalid Email\","
                + "\"message\":\"Not registered\"}}"));
        ActResetPassword reset = Robolectric.buildActivity(ActResetPassword.class).setup().get();
        ((EditText) reset.findViewById(R.id.edtUserEmailActResetPassword)).setText("who@example.com");
        reset.findViewById(R.id.btnSendResetPasswordLinkActResetPassword).performClick();

        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Not registered", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The send button is enabled again after a failure, so the user can retry.
        assertTrue(reset.findViewById(R.id.btnSendResetPasswordLinkActResetPassword).isEnabled());
    }
}
