package app.repository;

import com.zalretix.Utilities.audiorecorder.Axonator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.api.ErrorFactory;
import app.input.TimedNote;
import app.util.AppUtils;

/**
 * Loads from the server the users who hold a fill role of an app version. Each user becomes a
 * TimedNote whose timestamp is the user id and whose text is the user name.
 */
public class UserRoleRepository {

    /**
     * POSTs appId, appVersion and roleId to the users-by-role service under the request name tag.
     * Expects {"status":"success","users":[{"id":..,"name":..},..]}; a missing "users" array gives
     * an empty list. A null reply raises a network error and a status other than "success" an
     * unknown error, both as ApiException.
     */
    public List<TimedNote> findNotes(long appId, String appVersion, long roleId, String tag) {
        Map<String, String> params = new HashMap<>();
        params.put("appId", String.valueOf(appId));
        params.put("appVersion", appVersion == null ? "" : appVersion);
        params.put("roleId", String.valueOf(roleId));

        JSONObject response = Axonator.getWebClient().postJson(AppUtils.usersByRoleUrl, null, null, params, tag);

        List<TimedNote> users = new ArrayList<>();
        if (response == null) {
            ErrorFactory.throwNetworkError(new NullPointerException("Null JSON object received"));
            return users;
        }
        if (!"success".equals(response.optString("status"))) {
            ErrorFactory.throwUnknownError();
            return users;
        }
        JSONArray array = response.optJSONArray("users");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject user = array.optJSONObject(i);
                if (user == null) {
                    continue;
                }
                TimedNote note = new TimedNote();
                note.setTimestamp(user.optLong("id"));
                note.setText(user.optString("name"));
                users.add(note);
            }
        }
        return users;
    }
}
