/*
 * Callback reporting a row position and its new on/off switch state.
 */
package app.form.ui;

public interface ValueChangeListener
{
    void onValueChanged( int position, boolean isSwitchedOn );
}
