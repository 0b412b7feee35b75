/*
 * Posts a plain notification on the default channel with no tap action. beforeShow does nothing.
 * postNotification creates the channel on Android O and later, then builds and posts the
 * notification from the title, the description, decorate's additions and a large icon loaded from
 * the subtitle.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class DefaultNotification extends BaseNotification {
    private String subtitle;

    @Override
    protected void beforeShow() { }

    @Override
    protected void postNotification() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.axonator.channel.DEFAULT_NOTIFICATION";
            CharSequence name = "Default Notification";
            String description = "Subscribe to default notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "com.axonator.channel.DEFAULT_NOTIFICATION");
        nb.setSmallIcon(2131230977); // status bar icon resource
        nb.setContentTitle(getTitle());
        nb.setAutoCancel(true);
        nb.setContentText(getDescription());
        // decorate runs before the large icon and channel are set, so those later calls override
        // anything it set on the same fields.
        decorate(nb);
        nb.setLargeIcon(loadLargeIcon(getSubtitle()));
        nb.setChannelId("com.axonator.channel.DEFAULT_NOTIFICATION");
        nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        // A later post with the same group key and notification id replaces this one instead of
        // adding a second.
        notificationManager.notify(getGroupKey(), getNotificationId(), nb.build());
    }

    public DefaultNotification(Context context) {
        super(context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
