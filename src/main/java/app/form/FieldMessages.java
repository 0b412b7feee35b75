/*
 * Serializable holder for five validation messages: required, length, pattern, invalid and custom.
 * Each is null until its setter is called, and no checks are made. FieldValue keeps one as its
 * rules, and being Serializable lets it travel with that object.
 */
package app.form;

import java.io.Serializable;

public class FieldMessages implements Serializable {
	private String requiredMessage;

	private String lengthMessage;
	private String patternMessage;
	private String invalidMessage;
	private String customMessage;

	public String getRequiredMessage() {
		return requiredMessage;
	}

	public String getInvalidMessage() {
		return invalidMessage;
	}

	public String getLengthMessage() {
		return lengthMessage;
	}

	public String getPatternMessage() {
		return patternMessage;
	}

	public String getCustomMessage() {
		return customMessage;
	}

	public void setRequiredMessage(String requiredMessage) {
		this.requiredMessage = requiredMessage;
	}

	public void setInvalidMessage(String invalidMessage) {
		this.invalidMessage = invalidMessage;
	}

	public void setLengthMessage(String lengthMessage) {
		this.lengthMessage = lengthMessage;
	}

	public void setPatternMessage(String patternMessage) {
		this.patternMessage = patternMessage;
	}

	public void setCustomMessage(String customMessage) {
		this.customMessage = customMessage;
	}
}
