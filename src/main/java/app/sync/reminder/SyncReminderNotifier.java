/*
 * Posts a high-priority notification with the pending-sync reminder and a Sync Data action that
 * starts SyncService for data only. The constructor takes the app context and registers the
 * channel, so show() can post to it right away.
 */
package app.sync.reminder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

public class SyncReminderNotifier implements ReminderNotifier {
    /**
     * Read once at construction, so the notifier uses the context Axonator held at that moment.
     */
    private Context context = Axonator.getContext();
    private NotificationManager notificationManager;
    String channelId = "com.axonator.channel.SYNC_REMINDER";
    public SyncReminderNotifier() {
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26; creating one with an existing id leaves the user's
        // settings for it unchanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel;
            CharSequence name = "Sync data reminder";
            String description = "Subscribe to sync data reminder notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this;
            notificationManager.createNotificationChannel(channel);
        }
    }
    @Override
    public void show() {
        String title = ReminderTexts.getSyncReminderTitle();
        String bigText = ReminderTexts.getSyncReminderBody();
        // Nothing is posted when the body is empty, meaning no pending tasks or records.
        if(bigText.isEmpty()) return;
        NotificationCompat.Builder mBuilder =   new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher_batterybg_notification)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(bigText).setGroup("com.axonator.SYNC_STATUS").setChannelId(channelId)
                .setPriority(NotificationCompat.PRIORITY_HIGH);
        Intent syncIntent = new Intent(context, SyncService.class);
        syncIntent.putExtra("com.axonator.extras,SHOULD_SYNC_APPS", false);
        syncIntent.putExtra("com.axonator.extras,SHOULD_SYNC_DATA", true);
        // Android 12 and up require a mutability flag on PendingIntents; FLAG_UPDATE_CURRENT
        // replaces the extras of an existing matching intent.
        int flag = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pSyncIntent = PendingIntent.getService(context, 0, syncIntent, flag);
        mBuilder.addAction(R.drawable.sync_damyte, "Sync Data", pSyncIntent);
        Notification mNotification = mBuilder.build();
        // A fixed tag and id mean a new reminder replaces the previous one instead of stacking.
        notificationManager.notify("appSync", -1, mNotification);
    }
}
