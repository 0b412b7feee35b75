/*
 * Robolectric tests of DraftSaver against a MockWebServer. Each test queues one reply and calls
 * saveDraft with a single form pair. It then pumps the main looper until the callback fires. The
 * tests check three things: the parsed reply the callback receives, the request path and
 * form-encoded body, and that a non-JSON reply still reaches the callback as null.
 */
package formsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.draft.DraftSaver;

import testsupport.AppTestSupport;

/** Saving an onboarding draft on the server and handing the reply to the caller. */
@RunWith(RobolectricTestRunner.class)
public class DraftSaverTest {

    private MockWebServer server;

    /**
     * A new server per test, passed to AppTestSupport.pointAt, keeps queued replies and recorded
     * requests from leaking between tests.
     */
    @Before
    public void pointAtServer() throws Exception {
        server = new MockWebServer();
        server.start();
        AppTestSupport.pointAt(server);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Waits until the callback sets called or ten seconds pass. Each round idles the main looper
     * and sleeps 20 ms, so a reply posted to the main thread gets delivered. It returns whatever
     * the callback stored, which stays null on timeout.
     */
    private JSONObject save(AtomicBoolean called) throws InterruptedException {
        AtomicReference<JSONObject> reply = new AtomicReference<>();
        new DraftSaver(RuntimeEnvironment.getApplication()).saveDraft(
                Collections.singletonList(new BasicNameValuePair("step", "2")),
                response -> { reply.set(response); called.set(true); });
        // The deadline stops a callback that never comes from hanging the test; the caller's check
        // on called then fails instead.
        long end = System.currentTimeMillis() + 10_000;
        while (!called.get() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return reply.get();
    }

    @Test
    public void draftIsPostedAndReplyReachesCallback() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":\"success\",\"draft_id\":12}"));
        AtomicBoolean called = new AtomicBoolean();

        JSONObject reply = save(called);

        assertTrue("callback told", called.get());
        assertNotNull(reply);
        assertEquals(12, reply.getInt("draft_id"));
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/draftedInOnboarding/", request.getPath());
        // The single pair ("step", "2") must arrive form-encoded as exactly step=2.
        assertEquals("step=2", request.getBody().readUtf8());
    }

    @Test
    public void unreadableReplyStillReachesCallbackAsNull() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>oops</html>"));
        AtomicBoolean called = new AtomicBoolean();

        // assertNull alone would also pass on a timeout, which is why called is checked after it.
        assertNull(save(called));
        assertTrue("callback told", called.get());
    }
}
