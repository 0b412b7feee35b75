/*
 * Base receiver that accepts only SYNC_STATUS_CHANGED intents, reads their SYNC_STATUS string
 * extra and calls the hook for that status. Every hook here is empty, so subclasses override just
 * the events they need. onReceive is final, so the dispatch stays the same in every subclass.
 */
package app.sync2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncStatusReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intents with any other action are dropped before the extra is read.
        if (!"com.axonator.actions.SYNC_STATUS_CHANGED".equals(intent.getAction())) return;

        String status = intent.getStringExtra("com.axonator.extras.SYNC_STATUS");

        // A status not listed here calls no hook. A missing extra gives null, and a switch on a
        // null String throws NullPointerException.
        switch (status) {
            case "appSyncStarted":
                onAppSyncStarted(intent);
                break;
            case "appSyncCompleted":
                onAppSyncCompleted(intent);
                break;
            case "appSyncFailed":
                onAppSyncFailed(intent);
                break;
            case "appSyncInProgress":
                onAppSyncInProgress(intent);
                break;
            case "dataSyncStarted":
                onDataSyncStarted(intent);
                break;
            case "dataSyncCompleted":
                onDataSyncCompleted(intent);
                break;
            case "dataSyncInProgress":
                onDataSyncInProgress(intent);
                break;
            case "dataSyncFailed":
                onDataSyncFailed(intent);
                break;
            case "syncEnded":
                onSyncEnded(intent);
                break;
            case "syncUpdateBadges":
                onSyncBadgesUpdated(intent);
                break;
        }
    }

    protected void onSyncBadgesUpdated(Intent intent) {

    }

    protected void onSyncEnded(Intent intent) {

    }

    protected void onAppSyncInProgress(Intent intent) {

    }

    protected void onAppSyncFailed(Intent intent) {

    }

    protected void onAppSyncCompleted(Intent intent) {

    }

    protected void onAppSyncStarted(Intent intent) {

    }

    protected void onDataSyncStarted(Intent intent) {

    }

    protected void onDataSyncInProgress(Intent intent) {

    }

    protected void onDataSyncFailed(Intent intent) {

    }

    protected void onDataSyncCompleted(Intent intent) {

    }
}
