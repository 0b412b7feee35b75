package app.events;

import app.model.Notification;

/**
 * Told when an app's notifications change (a notification was stored for it), so screens can
 * refresh their badges and lists. Called on the main thread.
 */
public interface AppChangeListener {

    void onAppChanged(Notification notification);
}
