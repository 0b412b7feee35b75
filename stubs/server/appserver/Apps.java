package appserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the server's apps (part of {@link AppServer}): each file in stubs/server/data/apps
 * is one app at its current version, in the shape getUpdatedApp answers (the app's fields, and its
 * workflows and forms in "af"). Files are read on every call, so a file given a newer "v" while the
 * server runs is offered to the app as an update.
 */
class Apps {

    private final File dir;

    Apps(AppServer server) {
        dir = new File(server.dataDir, "apps");
    }

    List<JSONObject> all() throws Exception {
        File[] files = dir.listFiles((folder, name) -> name.endsWith(".json"));
        Arrays.sort(files);
        List<JSONObject> apps = new ArrayList<>();
        for (File file : files) {
            apps.add(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        }
        return apps;
    }

    JSONObject find(long id) throws Exception {
        for (JSONObject app : all()) {
            if (app.getLong("a") == id) {
                return app;
            }
        }
        return null;
    }

    /**
     * syncappsV3: one app a page, the first that the client doesn't list in "ma" (its downloaded
     * apps), with its forms and is_more_data_present, so that the client marks it downloaded and asks
     * again; then a last page with the updates (apps whose version is newer than the client's, without
     * their forms) and the apps that the client lists and the server no longer has.
     */
    MockResponse sync(AppServer.Call call) throws Exception {
        JSONArray current = new JSONArray(call.param("ma"));
        List<JSONObject> all = all();
        JSONObject apps = new JSONObject().put("a", new JSONArray()).put("u", new JSONArray())
                .put("t", new JSONArray()).put("d", new JSONArray()).put("f", new JSONArray());
        List<Long> kept = new ArrayList<>();
        for (JSONObject app : all) {
            JSONObject held = null;
            for (int i = 0; i < current.length(); i++) {
                if (current.getJSONObject(i).getLong("a") == app.getLong("a")) {
                    held = current.getJSONObject(i);
                }
            }
            kept.add(app.getLong("a"));
            JSONArray forms = (JSONArray) app.remove("af");
            if (held == null && apps.getJSONArray("a").length() == 0
                    && Integer.parseInt(call.param("page")) < all.size()) {
                apps.getJSONArray("a").put(app.put("total_form_count", forms.length()));
                apps.put("f", forms);
            } else if (held != null && Double.parseDouble(held.getString("v")) < Double.parseDouble(app.getString("v"))) {
                apps.getJSONArray("u").put(app);
            }
        }
        boolean more = apps.getJSONArray("a").length() > 0;
        if (more) {
            apps.put("u", new JSONArray());
        } else {
            for (int i = 0; i < current.length(); i++) {
                if (!kept.contains(current.getJSONObject(i).getLong("a"))) {
                    apps.getJSONArray("d").put(current.getJSONObject(i).getLong("a"));
                }
            }
        }
        JSONObject appsResp = AppServer.success().put("apps", apps).put("is_more_data_present", more);
        return AppServer.json(AppServer.success().put("apps_resp", appsResp));
    }

    /** getUpdatedApp: the app's current version with its forms. */
    MockResponse updatedApp(AppServer.Call call) throws Exception {
        JSONObject app = find(new JSONObject(call.param("app")).getLong("a"));
        if (app == null) {
            return AppServer.json(new JSONObject().put("app_resp", AppServer.failed("App not found")));
        }
        return AppServer.json(new JSONObject().put("app_resp", AppServer.success().put("app", app)));
    }
}
