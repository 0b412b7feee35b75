/*
 * Records a change to workflow permissions and posts a notification that opens the home screen
 * with a sync request. beforeShow() saves a Notification record of the permissions-changed type
 * and then sends the matching local broadcast. postNotification() posts on the user add and remove
 * channel, tagged with the group key. show() runs these two steps in that order.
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

public class WorkflowPermissionsNotification extends BaseNotification {
    private String iconUrl;

    public WorkflowPermissionsNotification(Context context) {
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
        // Parsing fails for null or non-numeric ids, and the exception stops show() before any
        // notification is posted; "15" is stored as 15.0.
        notification.setIdentifier(Double.parseDouble(getNumericId()));
        notification.setTitle(getTitle());
        notification.setDescription(getDescription());
        notification.setType(Notification.NotificationType.NOTIFICATION_WORKFLOW_PERMISSIONS_CHANGED);
        notification.insert(context);
        // Goes out after the record is inserted, through LocalBroadcastManager, so only receivers
        // in this process get it.
        sendBroadcast("com.axonator.actions.WORKFLOW_PERMISSIONS_CHANGED");
    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActHome.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running home screen, which gets the sync extra
        // through onNewIntent.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("com.axonator.extras.SYNC_NOW", true);

        final int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Request code 0 and an intent matching the user-added and user-removed ones make all
        // three share one PendingIntent.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, flag);


        // Registers the shared user add and remove channel with the user-added name and
        // description, so this post gives the channel the same name a user-added post would.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // Tagged with the group key; cancelling needs that key and the notification id together.
        notificationManager.notify(getGroupKey(), getNotificationId(), menuNotificationBuilder.build());
    }
}
