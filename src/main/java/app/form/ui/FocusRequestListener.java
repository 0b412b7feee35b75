package app.form.ui;

/**
 * An action request listener dedicated to handle <i>focus request</i> only.
 */
public interface FocusRequestListener extends WidgetMarker
{
    /**
     * Callback invoked when focus request needs to be propagated
     * @param position position of the widget
     * @param requestFocus whether to request or drop focus
     */
    void onFocusRequest( int position, boolean requestFocus );
}
