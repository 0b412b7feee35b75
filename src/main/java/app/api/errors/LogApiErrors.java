/*
 * Builds and throws an ApiException for a failed log fetch from the response's status_code,
 * error_code and reason. A missing reason falls back to a generic retry message, and a missing
 * status_code gives 0.
 */
package app.api.errors;

import app.api.ApiException;
import lombok.SneakyThrows;
import org.json.JSONObject;

public class LogApiErrors {
    @SneakyThrows
    public static void throwLogFetchFailure(JSONObject object) {
        ApiException exception = new ApiException();
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        exception.setTitle("Error while fetching logs");
        exception.setDetailMessage(object.optString("reason", "Something went wrong. Please try again"));
        throw exception;
    }
}
