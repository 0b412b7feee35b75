/*
 * Maps a widget identifier to its widget; buildSummary treats null as no widget.
 */
package app.widget4;

import app.form.Widget;

public interface WidgetLookup {
    Widget findWidget(String identifier);

}
