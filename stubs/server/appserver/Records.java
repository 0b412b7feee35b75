package appserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONObject;

/**
 * Stand-in for the server's records (part of {@link AppServer}): the records and files that the
 * app syncs, kept in memory, and the lookups that answer from them.
 */
class Records {

    /** Files the app uploaded, by name. */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** What putAxoLogs and draftedInOnboarding received. */
    final List<String> logs = new ArrayList<>();
    final List<JSONObject> onboardingDrafts = new ArrayList<>();

    Records(AppServer server) {
    }

    MockResponse syncData(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse formObjects(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse selectedAssetObject(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse assetObjectsToMakeAppOffline(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse isValueUnique(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }

    MockResponse axChoices(AppServer.Call call) throws Exception {
        return new MockResponse().setResponseCode(404);
    }
}
