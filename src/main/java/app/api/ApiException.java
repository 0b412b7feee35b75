/*
 * Unchecked error carrying a numeric code, a string error code, a status, a title and a
 * user-facing message; ErrorFactory fills these in and ErrorHandler picks a dialog from the code
 * or error code.
 */
package app.api;

public class ApiException extends RuntimeException {

    public void setTitle(String title) {
        this.title = title;
    }

    private int code;
    private String detailMessage;
    private String status;
    private String title;
    private String errorCode;

    public ApiException() {
        // The title defaults to "Alert", so errors built without a title still have a dialog
        // heading.
        this.title = "Alert";
    }

    @Override
    public String toString() {
        return detailMessage;
    }

    /**
     * getMessage and toString both return detailMessage, which stays null until setDetailMessage
     * is called.
     */
    @Override
    public String getMessage() {
        return detailMessage;
    }

    public String getTitle() {
        return title;
    }

    public void setErrorCode(String code) {
        this.errorCode = code;
    }

    public String getErrorCode() {
        return this.errorCode;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
