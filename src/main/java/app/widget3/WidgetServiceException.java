/*
 * Unchecked exception carrying an integer error code and an optional message; wrapping a cause
 * sets code 1. getMessage returns only the stored message, so it is null unless the two-argument
 * constructor or setErrorMessage supplied one, even when a cause is given.
 */
package app.widget3;

public class WidgetServiceException extends RuntimeException {
	
	private int errorCode;
	private String errorMessage;
	
	public WidgetServiceException(Exception cause) {
		super(cause);
		setErrorCode(1);
	}
	
	public WidgetServiceException(int errorCode) {
		setErrorCode(errorCode);
	}
	
	public WidgetServiceException(int errorCode, String message) {
		setErrorCode(errorCode);
		setErrorMessage(message);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
	
	@Override
	public String getMessage() {
		return errorMessage;
	}
	
}
