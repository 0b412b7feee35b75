package app.widget3;

/**
 * The widget list of an open form with the services its widgets use: list and identifier map,
 * events and language refresh, validation.
 */
public interface WidgetManager extends WidgetContainer, WidgetEventListener, WidgetValidationListener {
}
