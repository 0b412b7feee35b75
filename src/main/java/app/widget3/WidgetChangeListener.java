/*
 * Single-method callback that signals a change, carrying no data about what changed.
 */
package app.widget3;

public interface WidgetChangeListener {
	
	public void notifyChanged();

}
