/*
 * Maps a failed workflow response to an ApiException chosen by its error_code. The code and error
 * code are copied first, and then the switch fills in the title and detail for each known code.
 */
package app.api.errors;

import app.api.ApiException;
import app.api.ErrorFactory;
import lombok.SneakyThrows;
import org.json.JSONObject;

public class WorkflowApiErrors {
    @SneakyThrows
    public static void throwWorkflowFailure(JSONObject object) {
        ApiException exception = new ApiException();
        exception.setCode(object.optInt("status_code"));
        exception.setErrorCode(object.optString("error_code"));
        // Error codes not listed here leave the title and detail unset. DC_ERR_111 uses reason
        // with a fallback, and DC_ERR_93 forces 404 with a fixed not-found message whatever the
        // reason says.
        switch (exception.getErrorCode()) {
            case "DC_ERR_92":
                // If throwUnknownError returns, DC_ERR_92 ends up with the same title and message
                // as DC_ERR_111.
                ErrorFactory.throwUnknownError();
                // falls through
            case "DC_ERR_111":
                exception.setTitle("Can't fetch workflow");
                exception.setDetailMessage(object.optString("reason", "Something went wrong. We are working on it"));
                break;
            case "DC_ERR_93":
                exception.setCode(404);
                exception.setTitle("Can't fetch workflow");
                exception.setDetailMessage("The requested workflow not found.");
                break;
        }
        throw exception;
    }
}
