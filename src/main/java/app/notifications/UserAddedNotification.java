/*
 * Records a user-added notice and posts a notification that opens the home screen with a sync
 * request. show() first runs beforeShow(), which saves a Notification record with the app id,
 * numeric id, title and description, then sends a local broadcast with the user-added action.
 * postNotification() then posts on the channel shared with the user-removed and permission
 * notices, using the group key as the tag.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.zalretix.Acts.ActHome;

import app.model.Notification;

public class UserAddedNotification extends BaseNotification {
    private String iconUrl;

    public UserAddedNotification(Context context) {
        super(context);
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    @Override
    protected void beforeShow() {
        Notification notification = new Notification();
        notification.setAppId(getAppId());
        // The numeric id must parse as a double: null throws NullPointerException and non-numeric
        // text throws NumberFormatException. Either exception leaves show() before anything is
        // posted; "42" is stored as 42.0.
        notification.setIdentifier(Double.parseDouble(getNumericId()));
        notification.setTitle(getTitle());
        notification.setDescription(getDescription());
        notification.setType(Notification.NotificationType.NOTIFICATION_USER_ADDED);
        notification.insert(context);
        sendBroadcast("com.axonator.actions.USER_ADDED");
    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActHome.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing home screen, which receives this
        // intent through onNewIntent instead of being recreated.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("com.axonator.extras.SYNC_NOW", true);
        final int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // With request code 0, and intents that match across the user-added, user-removed and
        // permission notices, these notices share one PendingIntent; FLAG_UPDATE_CURRENT only
        // rewrites its sync extra.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, flag);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is shared with the user-removed and permission notices; whichever
            // registers last sets the name and description shown in settings.
            NotificationChannel channel = new NotificationChannel("com.axonator.channel.APP_USER_ADD_REMOVE",
                    "Application User Added",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Subscribe to application user added notification");
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder menuNotificationBuilder = new NotificationCompat.Builder(context, "com.axonator.channel.APP_USER_ADD_REMOVE");
        menuNotificationBuilder.setSmallIcon(2131230977);
        menuNotificationBuilder.setContentTitle(getTitle());
        menuNotificationBuilder.setAutoCancel(true);
        menuNotificationBuilder.setContentText(getDescription());
        decorate(menuNotificationBuilder);
        Bitmap bitmap = loadLargeIcon(getIconUrl());
        menuNotificationBuilder.setLargeIcon(bitmap);
        menuNotificationBuilder.setContentIntent(intent);
        menuNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);
        menuNotificationBuilder.setChannelId("com.axonator.channel.APP_USER_ADD_REMOVE");
        // The group key serves as the tag, so cancelNotification needs the same key and id, and
        // ClearNotificationsNotification's cancel(int) does not match it unless the key is null.
        notificationManager.notify(getGroupKey(), getNotificationId(), menuNotificationBuilder.build());
    }
}
