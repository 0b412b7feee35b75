/*
 * Turns a failed application sync or update response into a thrown ApiException. The status_code
 * and error_code are copied from the JSON, a fixed title is added, and the reason field becomes
 * the detail message, with a generic retry text when reason is absent.
 */
package app.api.errors;

import app.api.ApiException;
import lombok.SneakyThrows;
import org.json.JSONObject;

public class ApplicationApiErrors {
    @SneakyThrows
    public static void throwSyncFailure(JSONObject object) {
        ApiException exception = new ApiException();
        // optInt gives 0 when status_code is missing or not numeric, so callers can see a code of
        // 0.
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        exception.setTitle("Can't sync applications");
        exception.setDetailMessage(object.optString("reason", "Something went wrong. Please try again"));
        throw exception;
    }

    @SneakyThrows
    public static void throwUpdateFailure(JSONObject object) {
        ApiException exception = new ApiException();
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        exception.setTitle("Can't update application");
        exception.setDetailMessage(object.optString("reason", "Something went wrong. Please try again"));
        throw exception;
    }
}
