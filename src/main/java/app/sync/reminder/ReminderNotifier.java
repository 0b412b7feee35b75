/*
 * Reminder action; implementations either notify, open a dialog or start a sync.
 */
package app.sync.reminder;

public interface ReminderNotifier {
    void show();
}
