/*
 * Builds and throws an ApiException for a failed uniqueness check from the response's status_code,
 * error_code and reason. A missing reason falls back to a generic retry message, and a missing
 * status_code gives 0.
 */
package app.api.errors;

import app.api.ApiException;
import lombok.SneakyThrows;
import org.json.JSONObject;

public class UniqueCheckApiErrors {

    @SneakyThrows
    public static void throwUniqueCheckFailure(JSONObject object) {
        ApiException exception = new ApiException();
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        exception.setTitle("Error while checking unique");
        exception.setDetailMessage(object.optString("reason", "Something went wrong. Please try again"));
        throw exception;
    }
}
