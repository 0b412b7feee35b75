/*
 * Builds ApiException instances for the failures the request layer reports, setting the code,
 * error code, status, title and message. The create* methods return the error so the caller
 * decides when to throw it, and the throw* methods raise it themselves. ErrorHandler later
 * switches on the values chosen here, such as 401, 403, DC_ERR_108 and AX_ERR_99, to pick a
 * dialog, and ThreadedRequest converts any other Throwable through fromThrowable.
 */
package app.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;

import org.json.JSONException;

import app.util.AppUtils2;

/**
 * Utility to create and throw network errors
 */
public class ErrorFactory {

    /**
     * The error is returned rather than thrown. Its code 0 and error code "0" match none of
     * ErrorHandler's branches, so callers fall back to generic handling.
     */
    public static ApiException createFileNotFoundError() {
        ApiException error = new ApiException();
        error.setTitle("File not found");
        error.setDetailMessage("Files are not accessible or it has been deleted from your device. " +
                "Please grant the permission and try again or contact support.");
        error.setStatus("failed");
        error.setCode(0);
        error.setErrorCode(String.valueOf(0));
        return error;
    }

    /**
     * The server's message is kept when it is not blank. A blank message gets a default that
     * depends on the code: 404 gets the URL and connectivity hint, while 500 gets the generic
     * retry text. The error code repeats the numeric code as a string, and the method always ends
     * by throwing.
     */
    public static void throwHttpError(int code, String message) throws ApiException {
        ApiException error = new ApiException();
        error.setCode(code);
        error.setDetailMessage(message);

        if (code == HttpURLConnection.HTTP_NOT_FOUND && AppUtils2.isBlank(message)) {
            error.setDetailMessage("Couldn't reach to server. Kindly check that you have " +
                    "entered the correct WEB URL & make sure you have the Internet " +
                    "connection or proxy settings.");
        } else if (AppUtils2.isBlank(message))
            error.setDetailMessage("Something went wrong. Please try after some time.");

        error.setStatus("failed");
        error.setErrorCode(String.valueOf(code));
        throw error;
    }

    /**
     * Builds a new exception instead of rethrowing. An ApiException source keeps its code, error
     * code, message and status, but its title goes back to the default.
     */
    public static ApiException fromThrowable(Throwable t) {
        ApiException error = new ApiException();

        if (t instanceof ApiException) {
            ApiException sourceError = (ApiException) t;
            error.setErrorCode(String.valueOf(sourceError.getErrorCode()));
            error.setCode(sourceError.getCode());
            error.setDetailMessage(sourceError.getMessage());
            error.setStatus(sourceError.getStatus());
        } else {
            error.setCode(0);
            // Any other Throwable becomes a code-0 failure carrying its own message, which may be
            // null.
            error.setDetailMessage(t.getMessage());
            error.setStatus("failed");
            error.setErrorCode(String.valueOf(0));
        }
        return error;
    }


    /**
     * Method to throw the api exception.
     */
    public static void throwNetworkError(Exception e) throws ApiException {
        // The code depends on the exception type: JSONException gives 3, UnknownHostException
        // gives -4 and replaces the title and message with offline text, any other IOException
        // gives -1 with error code "0", and everything else gives 0. UnknownHostException is a
        // subclass of IOException, so it must be tested first or it would fall into the -1 branch.
        ApiException error = new ApiException();
        error.setDetailMessage(e.getMessage());
        error.setStatus("failed");

        if (e instanceof JSONException) {
            error.setCode(3);
            error.setErrorCode(String.valueOf(3));
        } else if (e instanceof UnknownHostException) {
            error.setCode(-4);
            error.setErrorCode(String.valueOf(-4));
            error.setTitle("Can't connect to Internet");
            error.setDetailMessage("Please check your internet connection and try again");
        } else if(e instanceof IOException){
            error.setCode(-1);
            error.setErrorCode(String.valueOf(0));
        }
        else {
            error.setCode(0);
            error.setErrorCode(String.valueOf(0));
        }

        throw error;
    }

    /**
     * Uses the same connectivity text as the blank-404 case in throwHttpError, but returns the
     * error for the caller to throw.
     */
    public static ApiException createConnectionError() {
        ApiException error = new ApiException();
        error.setTitle("Connection Error");
        error.setDetailMessage("Couldn't reach to server. Kindly check that you have " +
                "entered the correct WEB URL & make sure you have the Internet " +
                "connection or proxy settings.");
        error.setStatus("failed");
        error.setCode(0);
        error.setErrorCode(String.valueOf(0));
        return error;
    }

    /**
     * Code -2 marks a local cancellation. Status and error code stay unset, so getErrorCode
     * returns null.
     */
    public static void throwCancelled() throws ApiException {
        ApiException error = new ApiException();
        error.setCode(-2);
        error.setTitle("Alert");
        error.setDetailMessage("Request cancelled locally");
        throw error;
    }

    public static void throwLogoutFailed() throws ApiException {
        ApiException error = new ApiException();
        error.setCode(-5);
        error.setTitle("Alert");
        error.setDetailMessage("Data synced successfully but logout failed. Please try again!!");
        throw error;
    }

    public static void throwForbidden() throws ApiException {
        ApiException error = new ApiException();
        error.setCode(403);
        error.setTitle("Forbidden");
        error.setDetailMessage("Unable to serve as you might not have access rights to requested resource");
        error.setStatus("failed");
        error.setErrorCode(String.valueOf(401));
        throw error;
    }

    /**
     * Code 200 matches no ErrorHandler branch; the DC_ERR_108 error code is what routes this to
     * the update dialog, which shows the given message.
     */
    public static void throwUpdateRequired(String message) throws ApiException {
        ApiException error = new ApiException();
        error.setCode(200);
        error.setErrorCode("DC_ERR_108");
        error.setTitle("Update Application");
        error.setDetailMessage(message);
        throw error;
    }

    /**
     * ErrorHandler matches AX_ERR_99 and shows the subscription dialog, passing its callback
     * through.
     */
    public static void throwSubscriptionExpired() throws ApiException {
        ApiException error = new ApiException();
        error.setCode(-99);
        error.setErrorCode("AX_ERR_99");

        error.setTitle("Data Sync");
        error.setDetailMessage("Your subscription has expired. You will be not able sync/submit data " +
                "until subscription is updated. Please contact your account administrator.");
        throw error;
    }

    /**
     * Code 401 makes ErrorHandler show the session-expired dialog, but only while a user is logged
     * in.
     */
    public static void throwSessionExpired() throws  ApiException {
        ApiException error = new ApiException();
        error.setCode(401);
        error.setTitle("Session expired");
        error.setDetailMessage("Your session has been expired. Please login again.");
        error.setStatus("failed");
        error.setErrorCode(String.valueOf(401));
        throw error;
    }

    public static void throwUnknownError() throws ApiException {
        ApiException error = new ApiException();
        error.setCode(-3);
        error.setTitle("Unknown error");
        error.setDetailMessage("Something went wrong. We are working on it");
        throw error;
    }
}
