/*
 * Serializable callback told which Widget to validate.
 */
package app.widget3;

import java.io.Serializable;

import app.form.Widget;

public interface WidgetValidationListener extends Serializable {

	public void notifyValidate(final Widget widget);
}
