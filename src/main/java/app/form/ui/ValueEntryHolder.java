package app.form.ui;

/**
 * A row whose typed text reaches its widget only when the field loses focus. The hosting screen
 * calls commitValue to store text that is still being edited, for example before it submits or
 * changes visibility.
 */
public interface ValueEntryHolder {

    /**
     * Stores the field's current text into the bound widget, then notifies and revalidates as a
     * focus loss would.
     */
    void commitValue();
}
