package appserver;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;

/**
 * Stand-in for the app's server, which can't be had here. It answers the calls that the app makes
 * (the URLs in app/util/AppUtils) on this machine: accounts and apps come from the data files in
 * stubs/server/data, and what the app sends (records, files, task steps, logs) is kept in memory
 * while it runs. Started by the README's start command; on its own with
 * {@code mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=appserver.AppServer -Dexec.arguments=8080}.
 */
public class AppServer extends Dispatcher {

    final File dataDir;
    final Accounts accounts;
    final Apps apps;
    final Records records;
    final Tasks tasks;
    /** Live sessions: sessionid cookie to the account's email. */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final MockWebServer web = new MockWebServer();

    public AppServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        accounts = new Accounts(this);
        apps = new Apps(this);
        records = new Records(this);
        tasks = new Tasks(this);
        web.setDispatcher(this);
    }

    /** Starts on the port (0: any free one) and answers the URL to give ApiPrefs' API_BASE_URL. */
    public String start(int port) throws Exception {
        web.start(port);
        String url = web.url("").toString();
        return url.substring(0, url.length() - 1);
    }

    public void stop() throws Exception {
        web.shutdown();
    }

    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer(new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("App server stand-in at " + server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join();
    }

    /** One request: its path, its parameters (query, form or multipart parts), its files and its user. */
    static final class Call {
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String email;

        Call(RecordedRequest request) throws Exception {
            String target = request.getPath();
            int query = target.indexOf('?');
            path = query < 0 ? target : target.substring(0, query);
            if (query >= 0) {
                parseForm(target.substring(query + 1));
            }
            String type = request.getHeader("Content-Type");
            Buffer body = request.getBody();
            if (type != null && type.startsWith("multipart/")) {
                try (MultipartReader reader = new MultipartReader(body, MediaType.get(type).parameter("boundary"))) {
                    for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                        String disposition = part.headers().get("Content-Disposition");
                        String name = disposition.replaceAll(".*name=\"([^\"]*)\".*", "$1");
                        if (disposition.contains("filename=")) {
                            files.put(name, part.body().readByteArray());
                        } else {
                            params.put(name, part.body().readUtf8());
                        }
                    }
                }
            } else if (body.size() > 0) {
                parseForm(body.readUtf8());
            }
            String cookies = request.getHeader("Cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals("sessionid")) {
                        email = pair[1];
                    }
                }
            }
        }

        private void parseForm(String form) {
            for (String pair : form.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue[0].length() > 0) {
                    params.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                }
            }
        }

        String param(String name) {
            return params.get(name);
        }
    }

    static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    /** {"status":"failed","reason":...}, the failure shape that the app's error mappers read. */
    static JSONObject failed(String reason) throws Exception {
        return new JSONObject().put("status", "failed").put("reason", reason);
    }

    static JSONObject success() throws Exception {
        return new JSONObject().put("status", "success");
    }

    /** Opens a session for the account and sets the cookies that the app keeps (ClientPrefs). */
    MockResponse openSession(String email, JSONObject body) throws Exception {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, email);
        return json(body)
                .addHeader("Set-Cookie", "csrftoken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/")
                .addHeader("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly")
                .addHeader("Set-Cookie", "ishoutToken=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        try {
            Call call = new Call(request);
            String session = call.email;
            call.email = session == null ? null : sessions.get(session);
            String path = call.path;
            if (path.contains("/images/") || path.contains("/media/")) {
                return file(path);
            }
            switch (path) {
                case "/api/v2/login/":
                    return accounts.login(call);
                case "/api/v2/sendForgotPasswordEmail/":
                    return accounts.sendForgotPasswordEmail(call);
                default:
                    break;
            }
            if (call.email == null) {
                return new MockResponse().setResponseCode(401).setBody("{}");
            }
            if (path.startsWith("/api/tasks/")) {
                return tasks.workflowSubmissionsData(call);
            }
            switch (path) {
                case "/api/v2/logout/":
                    sessions.remove(session);
                    return json(new JSONObject().put("logout", success()));
                case "/api/v2/getAppUserRoles/":
                    return accounts.appUserRoles(call);
                case "/api/v2/getUsersByRole/":
                    return accounts.usersByRole(call);
                case "/api/v2/syncappsV3/":
                    return apps.sync(call);
                case "/api/v2/getUpdatedApp/":
                    return apps.updatedApp(call);
                case "/api/v3/syncdata/":
                    return records.syncData(call);
                case "/api/v2/getFormObjects/":
                    return records.formObjects(call);
                case "/api/v2/getSelectedAssetObject/":
                    return records.selectedAssetObject(call);
                case "/api/v2/isValueUnique/":
                    return records.isValueUnique(call);
                case "/api/v2/getAxChoices/":
                    return records.axChoices(call);
                case "/api/v2/search/":
                    return tasks.search(call);
                case "/api/v2/assignTaskToUser/":
                    return tasks.assignTaskToUser(call);
                case "/api/v2/releaseTask/":
                    return tasks.releaseTask(call);
                case "/api/v2/getSelectedWorkflowInstanceUsingTask/":
                    return tasks.selectedWorkflowInstanceUsingTask(call);
                case "/api/v2/putAxoLogs/":
                    records.logs.add(call.param("logs"));
                    return json(success());
                case "/api/v2/draftedInOnboarding/":
                    records.onboardingDrafts.add(new JSONObject(call.params));
                    return json(success());
                default:
                    return new MockResponse().setResponseCode(404).setBody("{}");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody("{}");
        }
    }

    /** A static file (icons, media, attachments) from stubs/server/data/media, or one the app uploaded. */
    private MockResponse file(String path) throws Exception {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] uploaded = records.files.get(name);
        File file = new File(dataDir, "media/" + name);
        if (uploaded == null && !file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        Buffer body = new Buffer().write(uploaded != null ? uploaded : Files.readAllBytes(file.toPath()));
        return new MockResponse().setBody(body);
    }
}
