/*
 * Callback pair for show and hide notices, with no arguments.
 */
package app.widget3;

public interface WidgetVisibilityListener {
	
	public void onShow();
	
	public void onHide();

}
