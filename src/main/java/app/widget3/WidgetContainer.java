/*
 * Serializable source of widgets, as a list and as a string-keyed map, plus a command-driven hook
 * for unsaved items.
 */
package app.widget3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import app.form.Widget;

public interface WidgetContainer extends Serializable {

	public ArrayList<Widget> getWidgetArrayList();

	public HashMap<String, Widget> getWidgetIdentifierMap();

	public void setNotSavedItemsToModelBeforeVisibility(String command);

}
