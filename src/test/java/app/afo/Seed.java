package app.afo;

import com.zalretix.Utilities.apiparser.parser.AppSyncResponseParser;

import org.robolectric.RuntimeEnvironment;

import app.prefs.ApiPrefs;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockWebServer;

import testsupport.AppTestSupport;

/** Puts apps and workflows on the device through the app-sync parser, as a sync does. */
public final class Seed {
    private Seed() {}

    /**
     * Empties the tables, as a logout does: the database helper is a process-wide singleton, so
     * rows of an earlier test in the same class are still there.
     */
    public static void clear() {
        app.db2.DataStore store = new app.db2.DataStore(RuntimeEnvironment.getApplication());
        store.useHelper();
        store.clearAllTables();
        store.reset();
    }

    /** Answers path (its start) with body; anything else 404. */
    public static void serve(MockWebServer server, String path, String body) {
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public okhttp3.mockwebserver.MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
                if (path != null && request.getPath().startsWith(path)) {
                    return new okhttp3.mockwebserver.MockResponse().setBody(body);
                }
                return new okhttp3.mockwebserver.MockResponse().setResponseCode(404);
            }
        });
    }

    /** Idles the main looper until the condition holds, at most 5 s; background work runs meanwhile. */
    public static boolean await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Points the app at the test server, as a server change in the settings does. */
    public static void pointAt(MockWebServer server) {
        serve(server, null, null);
        AppTestSupport.pointAt(server);
    }

    public static final String APP7 = "{\"a\":7,\"n\":\"Site checks\",\"v\":\"1\",\"avs\":\"P\"}";

    /** Empty device, then app 7 "Site checks" with the given workflows ("f" list). */
    public static void app7(String formsJson) {
        clear();
        appSync("{\"a\":[" + APP7 + "],\"f\":" + formsJson + "}");
    }

    /** One app-sync page; appsJson is its "apps" object: a (new), u (updated), t, d, f (workflows). */
    public static void appSync(String appsJson) {
        String body = "{\"status\":\"success\",\"apps_resp\":{\"status\":\"success\",\"apps\":"
                + appsJson + "}}";
        Response response = new Response.Builder()
                .request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(body, MediaType.get("application/json")))
                .build();
        new AppSyncResponseParser().parse(response);
    }
}
