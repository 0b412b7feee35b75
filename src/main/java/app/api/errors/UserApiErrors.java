/*
 * Throws an ApiException for a failed user load. The code and error code come from the JSON, but
 * the title and detail are fixed, and the response's reason field is never read.
 */
package app.api.errors;

import app.api.ApiException;
import lombok.SneakyThrows;
import org.json.JSONObject;

public class UserApiErrors {
    @SneakyThrows
    public static void throwLoadUsersFailure(JSONObject object) {
        ApiException exception = new ApiException();
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        exception.setTitle("Can't load users");
        exception.setDetailMessage("Unable to load users. Please again later");
        throw exception;
    }  
}
