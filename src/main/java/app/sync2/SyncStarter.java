/*
 * Starts SyncService with two boolean extras that say whether to sync apps and data; the public
 * methods fix those flags and pick one of three gates. The plain gate needs only a network. The
 * fallback gate also needs online mode and retries as a foreground service when a background start
 * is refused. The ready gate needs online mode and auto sync as well. Each call reads the
 * preferences and network state afresh.
 */
package app.sync2;

import android.app.BackgroundServiceStartNotAllowedException;
import android.content.Intent;
import android.os.Build;

import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;

import app.prefs.AppPrefs;
import app.util.AppUtils;

public class SyncStarter {
    private boolean startSyncService(boolean syncApps, boolean syncData) {
        boolean connected = AppUtils.isNetworkAvailable();
        if (connected) {
            Intent intent = new Intent(Axonator.getContext(), SyncService.class);
            intent.putExtra("com.axonator.extras,SHOULD_SYNC_APPS", syncApps);
            intent.putExtra("com.axonator.extras,SHOULD_SYNC_DATA", syncData);
            Axonator.getContext().startService(intent);
        }
        // Returns whether a network was seen, which here matches whether startService was called.
        return connected;
    }

    private boolean startSyncServiceWithFallback(boolean syncApps, boolean syncData) {
        boolean isOnline = new AppPrefs(Axonator.getContext()).isOnlineMode();
        boolean connected = AppUtils.isNetworkAvailable();
        if (connected && isOnline) {
            Intent intent = new Intent(Axonator.getContext(), SyncService.class);
            intent.putExtra("com.axonator.extras,SHOULD_SYNC_APPS", syncApps);
            intent.putExtra("com.axonator.extras,SHOULD_SYNC_DATA", syncData);
            try {
                Axonator.getContext().startService(intent);
            } catch (Exception e) {
                // On Android 12 (API S) and later a background startService can throw
                // BackgroundServiceStartNotAllowedException. Only that case retries with
                // startForegroundService; any other exception is swallowed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && e instanceof BackgroundServiceStartNotAllowedException) {
                    Axonator.getContext().startForegroundService(intent);
                }
            }
        }
        // Reports online mode alone, so this returns true even when there is no network and no
        // service was started.
        return isOnline;
    }

    private boolean startSyncServiceIfReady(boolean syncApps, boolean syncData) {
        AppPrefs appPrefs = new AppPrefs(Axonator.getContext());
        boolean connected = AppUtils.isNetworkAvailable();
        if (connected) {
            boolean isAutoSync = appPrefs.isAutoSync();
            boolean isOnline = appPrefs.isOnlineMode();
            if (isOnline && isAutoSync) {
                Intent intent = new Intent(Axonator.getContext(), SyncService.class);
                intent.putExtra("com.axonator.extras,SHOULD_SYNC_APPS", syncApps);
                intent.putExtra("com.axonator.extras,SHOULD_SYNC_DATA", syncData);
                Axonator.getContext().startService(intent);
                // True only when network, online mode and auto sync all held and the start was
                // requested; every other path returns false.
                return true;
            }
        }
        return false;
    }

    public boolean startFullSync() {
        return startSyncService(true, true);
    }

    public boolean startAppOnlySync() {
        return startSyncService(true, false);
    }

    public boolean startDataOnlySync() {
        return startSyncService(false, true);
    }

    public boolean startFullSyncWithFallback() {
        return startSyncServiceWithFallback(true, true);
    }

    public boolean startAppOnlySyncWithFallback() {
        return startSyncServiceWithFallback(true, false);
    }

    public boolean startDataOnlySyncWithFallback() {
        return startSyncServiceWithFallback(false, true);
    }

    public boolean startFullSyncIfReady() {
        return startSyncServiceIfReady(true, true);
    }

    public boolean startDataSyncIfReady() {
        return startSyncServiceIfReady(false, true);
    }
}
