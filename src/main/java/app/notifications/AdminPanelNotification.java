/*
 * Posts an admin panel notification that has no tap action. beforeShow does nothing.
 * postNotification makes sure the channel exists on Android O and later, then builds the
 * notification from the title, the description, decorate's additions and a large icon loaded from
 * the subtitle. The subtitle is the only state this subclass adds, and it is read while the
 * notification is built, so set it first.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class AdminPanelNotification extends BaseNotification {
    private String subtitle;

    @Override
    protected void beforeShow() {

    }

    @Override
    protected void postNotification() {
        // Channels exist only from Android O. On older versions no channel is created and the
        // builder ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.axonator.channel.ADMIN_PANEL_NOTIFICATION";
            CharSequence name = "Admin Panel Notification";
            String description = "Subscribe to admin panel notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "com.axonator.channel.ADMIN_PANEL_NOTIFICATION");
        nb.setSmallIcon(2131230977); // status bar icon resource
        nb.setContentTitle(getTitle());
        nb.setAutoCancel(true);
        nb.setContentText(getDescription());
        decorate(nb);
        nb.setLargeIcon(loadLargeIcon(getSubtitle()));
        nb.setChannelId("com.axonator.channel.ADMIN_PANEL_NOTIFICATION");
        nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        // Tag and id together identify the posted notification, so a later post with the same
        // group key and notification id replaces this one instead of adding another.
        notificationManager.notify(getGroupKey(), getNotificationId(), nb.build());
    }

    public AdminPanelNotification(Context context) {
        super(context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
