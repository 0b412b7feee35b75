/*
 * Posts a high-importance notification for an update to a tracked item, with the same flow as
 * TrackingFoNotification. A tap opens home, then the application home for the app id, and then the
 * tracking screen if the tracking Foid is not blank. postNotification() builds the intents and
 * back stack, keys the PendingIntent by the notification id, registers the new-task channel on
 * Android 8 and later, and posts without a tag. beforeShow() does nothing.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActHome;
import com.zalretix.Acts.FinalAFOTabActivity;

import app.util.AppUtils2;

public class TrackingFoUpdateNotification extends BaseNotification {
    private String trackingFoid;
    private String iconUrl;
    private String assignedBy;
    private String ownerName;
    private String sender;
    private String subtitle;
    private String tag;

    public TrackingFoUpdateNotification(Context context) {
        super(context);
    }

    @Override
    protected void beforeShow() {
        // do nothing for this notification
    }

    public String getTrackingFoid() {
        return trackingFoid;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getAssignedBy() {
        return assignedBy;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setAssignedBy(String assignedBy) {
        this.assignedBy = assignedBy;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTrackingFoid(String trackingFoid) {
        this.trackingFoid = trackingFoid;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void setNumericId(String numericId) {
        this.numericId = numericId;
    }

    public String getIconUrl() {
        return iconUrl;
    }


    @Override
    protected void postNotification() {
        final Intent applicationHomeIntent = new Intent(context, ActHome.class);
        final Intent instanceListIntent = new Intent(context, ActAppHome.class);
        instanceListIntent.putExtra("com.axonator.extras.APP_ID", getAppId());
        Intent instanceIntent = null;
        // A blank Foid, as judged by isBlank, leaves out the tracking screen, so the tap opens the
        // application home.
        if (!AppUtils2.isBlank(getTrackingFoid())) {
            instanceIntent = new Intent(context, FinalAFOTabActivity.class);
            // The tracking screen gets the Foid and app id as extras, with canCreateNewAFO set to
            // false.
            instanceIntent.putExtra("PUSH_NOTIFICATION_TrackingFOID", getTrackingFoid());
            instanceIntent.putExtra("currentAppID", getAppId());
            instanceIntent.putExtra("canCreateNewAFO", false);
        }
        final TaskStackBuilder backStack = TaskStackBuilder.create(context);
        // Intents are pushed bottom to top: home with its declared parents, the application home,
        // then the tracking screen on top.
        backStack.addNextIntentWithParentStack(applicationHomeIntent);
        backStack.addNextIntent(instanceListIntent);
        if (instanceIntent != null) {
            backStack.addNextIntent(instanceIntent);
        }

        // Android 12 and later require an explicit mutability flag, so FLAG_IMMUTABLE joins
        // FLAG_UPDATE_CURRENT there.
        final int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Keyed by the notification id so an update notification does not reuse the PendingIntent,
        // and thus the extras, of another.
        PendingIntent pendingIntentWithBackStack = backStack.getPendingIntent(getNotificationId(), flag);

        // Same channel id as the other task notifications; registering it again on every post
        // changes nothing the user set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.axonator.channel.NEW_TASK", "New tasks", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Subscribe to new task notifications");
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder menuNotificationBuilder = new NotificationCompat.Builder(context, "com.axonator.channel.NEW_TASK");
        menuNotificationBuilder.setSmallIcon(2131230977);
        menuNotificationBuilder.setContentTitle(getTitle());
        menuNotificationBuilder.setAutoCancel(true);
        menuNotificationBuilder.setContentText(getDescription());
        // The custom layout is filled from the title and description as they are now.
        decorate(menuNotificationBuilder);

        // Failure to load yields null, and the notification is posted without a large icon.
        menuNotificationBuilder.setLargeIcon(loadLargeIcon(getIconUrl()));
        menuNotificationBuilder.setContentIntent(pendingIntentWithBackStack);
        menuNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        // The "Assigned by" sub text appears only for a non-empty assigner.
        if (!TextUtils.isEmpty(getAssignedBy())) {
            String assignedBy = getAssignedBy();
            menuNotificationBuilder.setSubText("Assigned by " + assignedBy);
        }

        menuNotificationBuilder.setChannelId("com.axonator.channel.NEW_TASK");
        // Posted untagged under the notification id, which must be reused to update or cancel it.
        notificationManager.notify(getNotificationId(), menuNotificationBuilder.build());

    }
}
