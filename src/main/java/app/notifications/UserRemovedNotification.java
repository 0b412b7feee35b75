/*
 * Handles the removal of the user from an app. beforeShow() first runs the data store steps for
 * the app id and logs that notifications are being cleared. It then saves a Notification record of
 * the user-removed type and sends a local broadcast. postNotification() posts a notification that
 * opens the home screen with a sync request, on the channel shared with the user-added and
 * permission notices, tagged with the group key.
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
import com.zalretix.Utilities.audiorecorder.Axonator;

import app.db2.DataStore;
import app.logging.Logger;
import app.model.Notification;

public class UserRemovedNotification extends BaseNotification {
    private String iconUrl;

    public UserRemovedNotification(Context context) {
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
        // The data store steps sit inside the try, so any failure there is only printed and the
        // record and broadcast below still go ahead.
        try {
            DataStore dataStore = new DataStore(Axonator.getContext());
            dataStore.useHelper();
            dataStore.countForState(getAppId());
            dataStore.reset();
            // Logged at error level on success, after reset() returns, not on failure.
            Logger.error("Notifications", "User removed, clearing all existing notifications of appId: " + getAppId());
        } catch (Exception e) {
            e.printStackTrace();
        }
        Notification notification = new Notification();
        notification.setAppId(getAppId());
        // Null or non-numeric ids throw out of show() before postNotification runs; "7" becomes
        // 7.0.
        notification.setIdentifier(Double.parseDouble(getNumericId()));
        notification.setTitle(getTitle());
        notification.setDescription(getDescription());
        notification.setType(Notification.NotificationType.NOTIFICATION_USER_REMOVED);
        notification.insert(context);
        // Sent only after the record is inserted.
        sendBroadcast("com.axonator.actions.USER_REMOVED");
    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActHome.class);
        // An existing home screen is reused and gets this intent through onNewIntent.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("com.axonator.extras.SYNC_NOW", true);

        final int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 with the same home intent as the other user and permission notices makes
        // them share one PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, flag);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Same channel id as the user-added notice but a different name; whichever registers
            // last sets the name shown in settings.
            NotificationChannel channel = new NotificationChannel("com.axonator.channel.APP_USER_ADD_REMOVE",
                    "Application User Removed",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Subscribe to application user removed notification");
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
        // The group key is the tag, so cancelling needs the same key together with the
        // notification id.
        notificationManager.notify(getGroupKey(), getNotificationId(), menuNotificationBuilder.build());
    }
}
