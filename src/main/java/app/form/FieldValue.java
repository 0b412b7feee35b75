/*
 * Serializable state of one form field: its value, title, hint and default, plus required, visible
 * and editing flags, a timestamp and a FieldMessages set of rules. visible starts true, editing
 * false and required false. isComplete reads the rules, so setRules must be called before it.
 */
package app.form;

import java.io.Serializable;

import app.util.AppUtils2;

public class FieldValue implements Serializable {

	private String value;
	private String title;
    private String hint;
	private String defaultValue;
	private boolean required;
	private boolean visible = true;
	private boolean editing = false;
    private long timestamp;
    private FieldMessages rules;

	/**
	 * Returns true only when every message in the rules is non-blank, checking pattern, required,
	 * invalid, length and custom in that order. The first blank one returns false at once, so a
	 * single missing custom message makes the field incomplete.
	 */
	public boolean isComplete(){
		FieldMessages appliedRules = getRules();
		if(AppUtils2.isBlank(appliedRules.getPatternMessage())) return false;
		if(AppUtils2.isBlank(appliedRules.getRequiredMessage())) return false;
		if(AppUtils2.isBlank(appliedRules.getInvalidMessage())) return false;
		if(AppUtils2.isBlank(appliedRules.getLengthMessage())) return false;
		if(AppUtils2.isBlank(appliedRules.getCustomMessage())) return false;
		
		return true;
	}
	
	public String getValue() {
		return value;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public FieldMessages getRules() {
		return rules;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * The primitive field is autoboxed, so this never returns null.
	 */
	public Boolean getRequired() {
		return required;
	}

	public String getHint() {
		return hint;
	}

	public boolean isEditing() {
		return editing;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setEditing(boolean editing) {
		this.editing = editing;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setRules(FieldMessages rules) {
		this.rules = rules;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}
}
