package app.form.ui;

/**
 * Marks a row whose value is edited in place inside the row (inline text, counter, switch, choice
 * and child-record rows). FormAdapter gives such holders no row-click action listener, so tapping
 * the row does not open a separate widget screen.
 */
public interface Recyclable {
}
