/*
 * Robolectric tests of RemoteFormSource against a MockWebServer. Fetch tests queue an ao_resp
 * reply and check the FormRecord mapped from its afo object, the request path and the afoid body.
 * They also check that a failed status raises ApiException carrying the error code. Search tests
 * queue a wfis_resp reply and decode the request's search field: a JSON object holding keyword,
 * form id, paging and the caller's coordinates.
 */
package formsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.api.ApiException;
import app.form.Coordinates;
import app.model.FormRecord;
import paging.RetryPolicy;

import testsupport.AppTestSupport;

/** Fetching one form record and searching records on the server. */
@RunWith(RobolectricTestRunner.class)
public class FormSourceTest {

    private MockWebServer server;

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
     * Request bodies are URL-encoded forms. Decoding them as UTF-8 turns the escaped JSON after
     * search= back into text that JSONObject can parse.
     */
    private String body(RecordedRequest request) throws Exception {
        return URLDecoder.decode(request.getBody().readUtf8(), "UTF-8");
    }

    @Test
    public void serverRecordIsFetchedByGuid() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"ao_resp\":{\"status\":\"success\",\"afo\":{\"foid\":\"g-1\","
                + "\"fid\":801,\"fot\":\"Pump 3\",\"ff\":[{\"identifier\":\"a\",\"value\":\"x\"}]}}}"));

        // With true as the second argument, the factory must hand back the remote source, as
        // asserted below.
        FormSource source = new FormSourceFactory().resolveSource("g-1", true);
        FormRecord record = source.fetchForm("g-1", null);

        assertTrue(source instanceof RemoteFormSource);
        assertEquals("g-1", record.getUniqueId());
        assertEquals(801, record.getFormId());
        assertEquals("Pump 3", record.getFormType());
        // The ff array is kept as raw JSON text rather than split into fields.
        assertEquals("[{\"identifier\":\"a\",\"value\":\"x\"}]", record.getFieldsJson());
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/getSelectedAssetObject/", request.getPath());
        assertEquals("afoid=g-1", body(request));
    }

    @Test
    public void failedFetchIsRaisedAsApiError() {
        server.enqueue(new MockResponse().setBody("{\"ao_resp\":{\"status\":\"failed\",\"status_code\":400,"
                + "\"error_code\":\"DC_ERR_111\",\"reason\":\"Gone\"}}"));
        // fail runs only if fetchForm returns normally. An ApiException is caught and its code
        // checked; any other exception errors the test.
        try {
            new RemoteFormSource().fetchForm("g-9", null);
            fail("failure status must raise");
        } catch (ApiException e) {
            assertEquals("DC_ERR_111", e.getErrorCode());
        }
    }

    @Test
    public void searchSendsQueryPageAndPlaceAndParsesResults() throws Exception {
        // The result's location is a JSON string nested inside the JSON, hence the escaped quotes.
        server.enqueue(new MockResponse().setBody("{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"form_objects\":["
                + "{\"id\":\"g-2\",\"title\":\"Pump 4\",\"subtitle\":\"ok\",\"form_id\":801,"
                + "\"location\":\"{\\\"latitude\\\":1.5,\\\"longitude\\\":2.5}\"}]}}}"));
        Coordinates here = new Coordinates();
        here.setLatitude(10.0);
        here.setLongitude(20.0);
        RetryPolicy page = new RetryPolicy();
        // Offset 20 must be sent unchanged. Limit 10 is never set by the test, so it comes from
        // RetryPolicy or the source.
        page.offset = 20;

        List<FormRecord> found = new RemoteFormSource().searchForms("pump", 801, here, page, null);

        assertEquals(1, found.size());
        assertEquals("g-2", found.get(0).getUniqueId());
        assertEquals("Pump 4", found.get(0).getFormType());
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/api/v2/search/", request.getPath());
        String body = body(request);
        assertTrue(body, body.startsWith("search="));
        JSONObject search = new JSONObject(body.substring("search=".length()));
        assertEquals("pump", search.getString("kw"));
        assertEquals(801, search.getLong("afid"));
        assertEquals(20, search.getInt("offset"));
        assertEquals(10, search.getInt("limit"));
        // folat and folnt carry the caller's coordinates (10.0, 20.0), not the result's own
        // location.
        assertEquals(10.0, search.getDouble("folat"), 0);
        assertEquals(20.0, search.getDouble("folnt"), 0);
    }

    /**
     * A result with no location field must still parse and keep form_id 801.
     */
    @Test
    public void searchResultWithoutLocationKeepsItsFormId() {
        server.enqueue(new MockResponse().setBody("{\"wfis_resp\":{\"status\":\"success\",\"wfis\":{\"form_objects\":["
                + "{\"id\":\"g-3\",\"title\":\"Pump 5\",\"form_id\":801}]}}}"));

        List<FormRecord> found = new RemoteFormSource().searchForms("pump", 801, new Coordinates(), new RetryPolicy(), null);

        assertEquals(801, found.get(0).getFormId());
    }
}
