/*
 * Empty serializable type accepted by WidgetViewHolder.onBindCallback.
 */
package app.form.ui;

import java.io.Serializable;

public interface WidgetMarker extends Serializable {
}
