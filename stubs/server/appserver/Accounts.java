package appserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the server's accounts (part of {@link AppServer}): the users of
 * stubs/server/data/accounts.json, their login, password reset mail, and the roles they hold in
 * each app.
 */
class Accounts {

    private final AppServer server;
    private final JSONObject data;

    Accounts(AppServer server) throws Exception {
        this.server = server;
        data = new JSONObject(new String(Files.readAllBytes(new File(server.dataDir, "accounts.json").toPath()),
                StandardCharsets.UTF_8));
    }

    JSONObject find(String email) throws Exception {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email == null ? "" : email.trim())) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** Checks email and password; on success opens a session and answers the user and organisation fields. */
    MockResponse login(AppServer.Call call) throws Exception {
        JSONObject user = find(call.param("username"));
        if (user == null || !user.getString("password").equals(call.param("password"))) {
            return AppServer.json(new JSONObject().put("login",
                    AppServer.failed("Invalid email or password").put("error_code", "DC_ERR_1")));
        }
        JSONObject org = data.getJSONObject("organisation");
        JSONObject login = AppServer.success()
                .put("u", new JSONObject().put("uid", user.getLong("uid")).put("uname", user.getString("uname"))
                        .put("email", user.getString("email")).put("uorg", org.getString("name"))
                        .put("uimg", user.optString("uimg")))
                .put("uud", user.getString("uud"))
                .put("oud", org.getString("oud"))
                .put("acc_id", org.getString("acc_id"))
                .put("delete_apps_on_logout", org.getBoolean("delete_apps_on_logout"))
                .put("ida", org.getBoolean("ida"))
                .put("dfm", org.getInt("dfm"))
                .put("uobs", user.getJSONObject("uobs"))
                .put("theme", org.getJSONObject("theme"));
        return server.openSession(user.getString("email"), new JSONObject().put("login", login));
    }

    MockResponse sendForgotPasswordEmail(AppServer.Call call) throws Exception {
        JSONObject reply = find(call.param("email")) != null ? AppServer.success()
                : AppServer.failed("Invalid Email").put("message", "No account has this email");
        return AppServer.json(new JSONObject().put("pwdmail", reply));
    }

    /** The roles that the signed-in user holds in the app (appId), for a form script. */
    MockResponse appUserRoles(AppServer.Call call) throws Exception {
        JSONArray roles = new JSONArray();
        JSONArray held = find(call.email).getJSONArray("roles");
        for (int i = 0; i < held.length(); i++) {
            JSONObject role = role(held.getLong(i));
            if (role != null && role.getString("app").equals(call.param("appId"))) {
                roles.put(role);
            }
        }
        return AppServer.json(AppServer.success().put("roles", roles));
    }

    /** The users that hold the role (roleId): {"users":[{"id","name"}]}. */
    MockResponse usersByRole(AppServer.Call call) throws Exception {
        long roleId = Long.parseLong(call.param("roleId"));
        JSONArray found = new JSONArray();
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            for (int j = 0; j < user.getJSONArray("roles").length(); j++) {
                if (user.getJSONArray("roles").getLong(j) == roleId) {
                    found.put(new JSONObject().put("id", user.getLong("uid")).put("name", user.getString("uname")));
                }
            }
        }
        return AppServer.json(AppServer.success().put("users", found));
    }

    private JSONObject role(long id) throws Exception {
        JSONArray roles = data.getJSONArray("roles");
        for (int i = 0; i < roles.length(); i++) {
            if (roles.getJSONObject(i).getLong("id") == id) {
                return roles.getJSONObject(i);
            }
        }
        return null;
    }
}
