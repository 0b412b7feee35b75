/*
 * A widget-side receiver for named script events that carry a context and a message.
 */
package app.api3;

import app.form.ui.WidgetMarker;

public interface ScriptEventHandler extends WidgetMarker
{
  void handleScriptEvent(ApiContext data, String eventName, String eventMessage);
}
