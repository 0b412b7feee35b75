/*
 * Serializable receiver for named string events, language refreshes and WidgetServiceException
 * reports.
 */
package app.widget3;

import java.io.Serializable;

public interface WidgetEventListener extends Serializable {
	
	public void raiseEvent(String event);

	public void refreshWidgetLanguage();

	public void handleWidgetServiceException(WidgetServiceException e);

}
