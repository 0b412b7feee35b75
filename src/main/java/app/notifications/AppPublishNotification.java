/*
 * Records and shows that an app was published or updated. beforeShow stores an
 * app.model.Notification row and sends a matching broadcast. It picks the update type when
 * FormSummary.isStoredLocally reports the app, and the publish type otherwise. postNotification
 * posts a notification on the publish channel whose tap reopens ActHome with a sync-now flag.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.model.FormSummary;
import com.zalretix.Acts.ActHome;

public class AppPublishNotification extends BaseNotification {
    private String subtitle;

    @Override
    protected void beforeShow() {
        // A locally known app gets an update record, any other app a publish record
        if (FormSummary.isStoredLocally(getAppId())) {
            app.model.Notification notification = new app.model.Notification();
            notification.setAppId(getAppId());
            // Only the update record gets an identifier. getNumericId() must hold number text:
            // "42" gives 42.0, while null throws NullPointerException and "abc" throws
            // NumberFormatException before the row is inserted.
            notification.setIdentifier(Double.parseDouble(getNumericId()));
            notification.setTitle(getTitle());
            notification.setDescription(getDescription());
            notification.setType(app.model.Notification.NotificationType.NOTIFICATION_APP_UPDATED);
            notification.insert(context);
            sendBroadcast("com.axonator.actions.APP_UPDATED");
        } else {
            // The publish record carries app id, title, description and type but no identifier.
            app.model.Notification notification = new app.model.Notification();
            notification.setAppId(getAppId());
            notification.setTitle(getTitle());
            notification.setDescription(getDescription());
            notification.setType(app.model.Notification.NotificationType.NOTIFICATION_APP_PUBLISHED);
            notification.insert(context);
            sendBroadcast("com.axonator.actions.APP_PUBLISHED");
        }
    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActHome.class);
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // Only a constant true flag is passed, with no app id, so every publish notification
        // carries the same intent.
        notificationIntent.putExtra("com.axonator.extras.SYNC_NOW", true);
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 makes every publish notification resolve to one shared PendingIntent;
        // since its extras never differ, UPDATE_CURRENT leaves each tap doing the same thing.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            notificationIntent,
            intentFlags
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.axonator.channel.APP_PUBLISH";
            CharSequence name = "Application publish";
            String description = "Subscribe to application publish notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "com.axonator.channel.APP_PUBLISH");
        nb.setSmallIcon(2131230977); // status bar icon resource
        nb.setContentTitle(getTitle());
        nb.setAutoCancel(true);
        nb.setContentText(getDescription());
        decorate(nb);
        nb.setLargeIcon(loadLargeIcon(getSubtitle()));
        nb.setContentIntent(pendingIntent);
        nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        nb.setChannelId("com.axonator.channel.APP_PUBLISH");
        // A post with the same group key and notification id replaces the shown one rather than
        // adding a second.
        notificationManager.notify(getGroupKey(), getNotificationId(), nb.build());
    }

    public AppPublishNotification(Context context) {
        super(context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
