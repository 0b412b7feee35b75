/*
 * Converts failed login, password-reset and logout responses into thrown ApiExceptions that carry
 * the response's status_code and error_code. Login and logout take their detail from reason, with
 * a generic fallback. Password reset is handled by reason value instead.
 */
package app.api.errors;

import app.api.ApiException;
import app.api.ErrorFactory;
import lombok.SneakyThrows;
import org.json.JSONObject;

public class AuthApiErrors {
    @SneakyThrows
    public static void throwLoginFailure(JSONObject object) {
        ApiException exception = new ApiException();
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        exception.setTitle("Can't Login");
        exception.setDetailMessage(object.optString("reason", "Something went wrong. Please try again"));
        throw exception;
    }

    @SneakyThrows
    public static void throwResetPasswordFailure(JSONObject object) {
        ApiException exception = new ApiException();
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        // Only a reason of exactly "Invalid Email" gets a reset-specific error. The code is forced
        // to 404, and the detail comes from the message field rather than reason, with a fixed
        // not-registered text as the fallback.
        if ("Invalid Email".equals(object.optString("reason"))) {
            exception.setCode(404);
            exception.setTitle("Can't send reset password link");
            exception.setDetailMessage(object.optString("message", "The entered Email ID is not registered with Paperless Desk. Please check that you have entered correct Email ID and try again."));
        } else {
            // Any other reason goes to ErrorFactory.throwUnknownError. If that call returns, the
            // throw below carries only the copied code and error code, with no title or detail.
            ErrorFactory.throwUnknownError();
        }
        throw exception;
    }


    @SneakyThrows
    public static void throwLogoutFailure(JSONObject object) {
        ApiException exception = new ApiException();
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        exception.setTitle("Can't Logout");
        exception.setDetailMessage(object.optString("reason", "Something went wrong. Please try again"));
        throw exception;
    }
}
