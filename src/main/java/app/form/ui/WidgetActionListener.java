package app.form.ui;

/**
 * An interface for delegating widget actions to another listener.
 */
public interface WidgetActionListener extends WidgetMarker
{
    /**
     * Invoked when the input action of the view at {@code position} is done.
     *
     * @param position position of the element.
     */
    void onAction( int position );

    /**
     * Callback invoked when focus request needs to be propagated
     * @param position position of the widget
     * @param requestFocus whether to request or drop focus
     */
    void onFocusRequest( int position, boolean requestFocus );
}
