/*
 * Delivers notifications to in-process listeners through LocalBroadcastManager, using one action
 * string both to send and to register. post() hops onto the main thread's Handler before
 * broadcasting, and getInstance keeps one shared broadcaster.
 */
package app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.notifications.BaseNotification;

public class NotificationBroadcaster {

    private final Context context;
    /**
     * Bound to the main looper, so broadcasts go out on the main thread whichever thread calls
     * post().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static NotificationBroadcaster instance;

    public NotificationBroadcaster(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance on the first call; later calls return that instance and ignore their
     * own context argument.
     */
    public static NotificationBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationBroadcaster(context);
        }
        return instance;
    }

    private void sendBroadcast(BaseNotification notification) {
        Intent intent = new Intent();
        // NotificationReceiver reads this key with getSerializableExtra, so both sides must use
        // this exact key.
        intent.putExtra("com.axonator.extras.NOTIFICATION", notification);
        intent.setAction("com.axonator.actions.NOTIFICATION_RECEIVED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void register(Context context, BroadcastReceiver receiver) {
        IntentFilter filter = new IntentFilter("com.axonator.actions.NOTIFICATION_RECEIVED");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    public void post(final BaseNotification notification) {
        handler.post(() -> sendBroadcast(notification));
    }
}
