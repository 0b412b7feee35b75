/*
 * Shows nothing: when the network is available it starts a data-only sync through SyncStarter.
 */
package app.sync.reminder;

import app.sync2.SyncStarter;
import app.util.AppUtils;

public class ForegroundSyncTrigger implements ReminderNotifier {
    @Override
    public void show() {
        if(!AppUtils.isNetworkAvailable()) return;
        new SyncStarter().startDataOnlySyncWithFallback();
    }
}
