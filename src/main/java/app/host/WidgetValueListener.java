package app.host;

/**
 * Receives the value a widget fragment stores for the widget at the given index of the host's
 * widget list.
 */
public interface WidgetValueListener {

    void onValueChanged(String value, int widgetIndex);
}
