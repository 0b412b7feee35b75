/*
 * Tests that call RecordServiceImpl against a MockWebServer and check both the requests it sends
 * and the callbacks it makes. Recorder captures each result or error and the thread each callback
 * step ran on. Its await polls and idles the main looper, since delivery is posted there, while
 * process and mapError run on another thread. setUp starts a new server, points the app at it,
 * resets the ApiClient2 singleton and cancels any leftover sync request, so no earlier request
 * takes this server's replies. Each test reads the request from takeRequest and checks its path
 * and form fields, since the service method names do not reveal the endpoints.
 */
package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiClient2;
import app.api.ApiException;
import app.model.FormSummary;
import app.request.CancelRequest;
import app.request.TaskCallback;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import testsupport.AppTestSupport;

/** Remote calls through RecordServiceImpl, the worker pool and the callbacks' threads. */
@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {

    private MockWebServer server;
    /**
     * JUnit makes a new test object for each test, so each test gets its own service.
     */
    private final RecordService service = new RecordServiceImpl();

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        AppTestSupport.pointAt(server);
        // Cleared so a client left from an earlier test is not reused.
        AppTestSupport.resetSingleton(ApiClient2.class);
        // a task search left retrying by an earlier sync would take this server's replies
        java.lang.reflect.Field pending = app.db2.SyncUtils.class.getDeclaredField("syncRequest");
        pending.setAccessible(true);
        // There is only something to cancel when an earlier sync left a request.
        if (pending.get(null) != null) ((app.request.CancelRequest) pending.get(null)).cancel();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Records what arrives and on which thread. */
    static class Recorder<T> extends TaskCallback<T, T, ApiException, ApiException> {
        /**
         * Volatile because callbacks write these on worker or main threads while the test thread
         * reads them.
         */
        volatile T result;
        volatile ApiException error;
        volatile boolean done;
        Thread processThread, mapErrorThread, deliverThread;

        /**
         * Returns its input unchanged, so the parsed response reaches onResult as it is.
         */
        @Override public T process(T r) { processThread = Thread.currentThread(); return r; }
        @Override public ApiException mapError(ApiException e) { mapErrorThread = Thread.currentThread(); return e; }
        @Override public void onResult(T r) { result = r; deliverThread = Thread.currentThread(); done = true; }
        @Override public void onError(ApiException e) { error = e; deliverThread = Thread.currentThread(); done = true; }

        /**
         * Up to 200 passes of 25 ms, about 5 s; each pass idles the main looper, since posted
         * onResult and onError calls only run then.
         */
        Recorder<T> await() throws InterruptedException {
            for (int i = 0; i < 200 && !done; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no callback", done);
            return this;
        }
    }

    /**
     * Reading consumes the recorded body, so each request's body is read only once.
     */
    private String body(RecordedRequest r) {
        return r.getBody().readUtf8();
    }

    @Test
    public void loginPostsCredentialsAndDeliversLoginObjectOnMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"login\":{\"status\":\"success\",\"u\":{\"uid\":7}}}"));
        Recorder<JSONObject> cb = new Recorder<>();
        // This method posts the login form; the boolean becomes force_login=true.
        service.saveRecordState("me@x.io", "pw", "ANDROID", "push", "udid", "dev", true, "req", cb);
        cb.await();

        // The result is the inner login object, not the whole reply.
        assertEquals(7, cb.result.getJSONObject("u").getInt("uid"));
        assertNotSame(Looper.getMainLooper().getThread(), cb.processThread);
        assertSame(Looper.getMainLooper().getThread(), cb.deliverThread);
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/login/", req.getPath());
        String b = body(req);
        // The body is form-encoded, so the @ in the username arrives as %40.
        for (String part : new String[]{"username=me%40x.io", "password=pw", "devicetype=ANDROID", "token=push",
                "device_id=udid", "actual_device_id=dev", "force_login=true"}) {
            assertTrue(b + " lacks " + part, b.contains(part));
        }
    }

    @Test
    public void loginFailureReachesOnErrorWithServerReason() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"login\":{\"status\":\"failed\",\"reason\":\"Wrong password\"}}"));
        Recorder<JSONObject> cb = new Recorder<>();
        service.saveRecordState("me@x.io", "pw", "ANDROID", "push", "udid", "dev", false, "req", cb);
        cb.await();

        assertNull(cb.result);
        // The server's reason becomes the error message and the error gets a fixed Can't Login
        // title.
        assertEquals("Wrong password", cb.error.getMessage());
        assertEquals("Can't Login", cb.error.getTitle());
        assertNotSame(Looper.getMainLooper().getThread(), cb.mapErrorThread);
        assertSame(Looper.getMainLooper().getThread(), cb.deliverThread);
    }

    @Test
    public void logoutAfterFinalSyncSendsDataThenLogsOut() throws Exception {
        // Two replies queued in order: the data sync is answered first, then the logout.
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\",\"data_resp\":{\"status\":\"success\"}}"));
        server.enqueue(new MockResponse().setBody("{\"logout\":{\"status\":\"success\"}}"));
        Recorder<JSONObject> cb = new Recorder<>();
        service.syncWidgetData("req", "dev-1", true, cb);
        cb.await();

        assertNull(cb.error);
        assertEquals("success", cb.result.getString("status"));
        RecordedRequest sync = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v3/syncdata/", sync.getPath());
        // The sync is sent as multipart, with a part named md.
        assertTrue(body(sync).contains("name=\"md\""));
        RecordedRequest logout = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/logout/", logout.getPath());
        // The logout form carries only the device id passed to the call.
        assertEquals("device_id=dev-1", body(logout));
    }

    @Test
    public void passwordResetUnknownEmailGivesItsOwnMessage() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"pwdmail\":{\"status\":\"failed\",\"reason\":\"Invalid Email\",\"message\":\"Not registered\"}}"));
        Recorder<JSONObject> cb = new Recorder<>();
        service.startFetchRecord("who@x.io", "req", cb);
        cb.await();

        // An unknown email is reported as code 404 with the reply's message field, not its reason.
        assertEquals(404, cb.error.getCode());
        assertEquals("Not registered", cb.error.getMessage());
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/sendForgotPasswordEmail/", req.getPath());
        assertEquals("email=who%40x.io", body(req));
    }

    @Test
    public void updateCheckSendsAppVersionsAndReturnsAppResponse() throws Exception {
        server.enqueue(new MockResponse().setBody(
                "{\"app_resp\":{\"status\":\"success\",\"are_tasks_pending\":true,\"app\":{\"a\":12}}}"));
        FormSummary form = new FormSummary();
        form.setId(12);
        form.setVersion("3");
        Recorder<JSONObject> cb = new Recorder<>();
        service.submitForm("req", form, "2.0", cb);
        cb.await();

        assertTrue(cb.result.getBoolean("are_tasks_pending"));
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/getUpdatedApp/", req.getPath());
        // The body is app= followed by URL-encoded JSON; the prefix is cut off and the rest
        // decoded.
        String app = java.net.URLDecoder.decode(body(req).substring("app=".length()), "UTF-8");
        JSONObject sent = new JSONObject(app);
        // The id and version are sent as strings, and cv is the client version argument.
        assertEquals("12", sent.getString("a"));
        assertEquals("3", sent.getString("v"));
        assertEquals("2.0", sent.getString("cv"));
    }

    @Test
    public void referencePageAndChoicesReturnTheirRows() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"fo_resp\":{\"fo\":[{\"id\":1},{\"id\":2}]}}"));
        Recorder<JSONArray> page = new Recorder<>();
        // The fourth argument is null here, and no key parameter appears in the body.
        service.fetchRecordsPage("5", "6", "wid", null, "{}", 2, 50, "req", page);
        page.await();
        assertEquals(2, page.result.length());
        String sent = body(server.takeRequest(5, TimeUnit.SECONDS));
        // The source form id, the page number 2 and the page size 50 are all sent as form fields.
        assertTrue(sent, sent.contains("fid=5") && sent.contains("source_fid=6") && sent.contains("currentPage=2")
                && sent.contains("pagesize=50") && !sent.contains("key="));

        server.enqueue(new MockResponse().setBody("{\"choices\":[\"a\",\"b\",\"c\"]}"));
        Recorder<JSONArray> choices = new Recorder<>();
        // The choices lookup sends the typed text as keyword to getAxChoices.
        service.queryRecords("5", "{}", "field", "200", "0", "ab", "req2", choices);
        choices.await();
        assertEquals(3, choices.result.length());
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/getAxChoices/", req.getPath());
        assertTrue(body(req).contains("keyword=ab"));
    }

    @Test
    public void cancelledChoicesRequestDeliversNothing() throws Exception {
        // The reply's headers are held back 1 s so the cancel lands before any answer.
        server.enqueue(new MockResponse().setBody("{\"choices\":[]}").setHeadersDelay(1, TimeUnit.SECONDS));
        Recorder<JSONArray> cb = new Recorder<>();
        CancelRequest cancel = service.queryRecords("5", "{}", "field", "200", "0", "ab", "req-c", cb);
        cancel.cancel();
        // 60 passes of 25 ms cover the 1 s delay, so a late delivery would have been seen.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(!cb.done);
    }

    @Test
    public void uniqueCheckReturnsVerdictAndMapsFailure() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\",\"iu\":false,\"msg\":\"taken\"}"));
        Recorder<JSONObject> cb = new Recorder<>();
        service.createRecord("9", "[\"v\"]", "f1", "req", cb);
        cb.await();
        // A success reply with iu false is still a result, not an error.
        assertEquals(false, cb.result.getBoolean("iu"));
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/isValueUnique/", req.getPath());
        String sent = body(req);
        // The value JSON is URL-encoded in the body, with brackets and quotes escaped.
        assertTrue(sent, sent.contains("form_id=9") && sent.contains("value=%5B%22v%22%5D") && sent.contains("field_id=f1"));

        // A failed status goes to onError with the reply's reason as the message.
        server.enqueue(new MockResponse().setBody("{\"status\":\"failed\",\"reason\":\"bad field\"}"));
        Recorder<JSONObject> failed = new Recorder<>();
        service.createRecord("9", "[\"v\"]", "f1", "req", failed);
        failed.await();
        assertEquals("bad field", failed.error.getMessage());
    }

    @Test
    public void logUploadPostsLogsToPutAxoLogs() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\"}"));
        Recorder<JSONObject> cb = new Recorder<>();
        // The JSON argument is sent as the logs field to the putAxoLogs endpoint.
        service.fetchLinkedRecords("[{\"id\":\"l1\"}]", "req", cb);
        cb.await();
        assertNotNull(cb.result);
        RecordedRequest req = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/putAxoLogs/", req.getPath());
        assertTrue(body(req).startsWith("logs="));
    }

    @Test
    public void workerFailuresWithoutMessageStillReachOnError() throws Exception {
        Recorder<JSONObject> api = new Recorder<>();
        // A request submitted straight to the executor whose work throws an ApiException with no
        // message.
        app.request.TaskExecutor.getInstance().submit(new app.request.ThreadedRequest<JSONObject, ApiException>(api) {
            @Override
            protected JSONObject doWork() {
                throw new ApiException();
            }
        });
        Recorder<JSONObject> other = new Recorder<>();
        app.request.TaskExecutor.getInstance().submit(new app.request.ThreadedRequest<JSONObject, ApiException>(other) {
            @Override
            protected JSONObject doWork() {
                // A non-API exception must also end in onError instead of being lost on the
                // worker.
                throw new IllegalStateException();
            }
        });
        api.await();
        other.await();
        assertNotNull(api.error);
        // The runtime failure is turned into an ApiException whose status is failed, delivered on
        // the main thread.
        assertEquals("failed", other.error.getStatus());
        assertSame(Looper.getMainLooper().getThread(), other.deliverThread);
    }
}
