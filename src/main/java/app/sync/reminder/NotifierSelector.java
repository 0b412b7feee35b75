/*
 * Picks a notification reminder when the app is in the background and an immediate sync trigger
 * otherwise, remembering the choice.
 */
package app.sync.reminder;

import com.zalretix.Utilities.audiorecorder.Axonator;

public class NotifierSelector {

    private ReminderNotifier notifier;

    public ReminderNotifier select() {
        if(Axonator.isAppBackground()) {
            notifier = new SyncReminderNotifier();
        } else {
            notifier = new ForegroundSyncTrigger();
        }
        return notifier;
    }

}
