/*
 * Chooses the notifier at construction: notifications if the app is in the background, dialogs and
 * toasts otherwise. The choice never changes afterwards.
 */
package app.sync3;

import com.zalretix.Utilities.audiorecorder.Axonator;

public class NotifierSelector {

    private SyncNotifier notifier;

    public NotifierSelector() {
        if (Axonator.isAppBackground()) {
            notifier = new NotificationSyncNotifier();
        } else {
            notifier = new DialogSyncNotifier();
        }
    }

    public SyncNotifier getNotifier() {
        return notifier;
    }
}
