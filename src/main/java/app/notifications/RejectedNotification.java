/*
 * Posts a high-importance notification saying a tracked item was rejected. A tap opens home, then
 * the application home for the app id, and then the tracking screen when a tracking Foid is set.
 * postNotification() does all the work: it builds the back stack, wraps it in a PendingIntent
 * keyed by the notification id, registers the new-task channel and posts the notification without
 * a tag. beforeShow() is empty, so nothing is recorded locally before posting.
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

public class RejectedNotification extends BaseNotification {
    private String trackingFoid;
    private String iconUrl;
    private String assignedBy;
    private String ownerName;
    private String sender;
    private String subtitle;
    private String tag;
    private String actionType;

    public RejectedNotification(Context context) {
        super(context);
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

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setAssignedBy(String assignedBy) {
        this.assignedBy = assignedBy;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTrackingFoid(String trackingFoid) {
        this.trackingFoid = trackingFoid;
    }


    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    @Override
    protected void beforeShow() {
    }


    @Override
    protected void postNotification() {
        final Intent applicationHomeIntent = new Intent(context, ActHome.class);
        final Intent instanceListIntent = new Intent(context, ActAppHome.class);
        instanceListIntent.putExtra("com.axonator.extras.APP_ID", getAppId());
        Intent instanceIntent = null;
        // Only null skips the tracking screen; an empty string still adds it, whereas the tracking
        // notifications test for blank instead.
        if (null != getTrackingFoid()) {
            // The extras are set here by hand rather than through
            // FinalAFOTabActivity.createIntent, which AssignedTaskNotification uses.
            instanceIntent = new Intent(context, FinalAFOTabActivity.class);
            instanceIntent.putExtra("PUSH_NOTIFICATION_TrackingFOID", getTrackingFoid());
            instanceIntent.putExtra("currentAppID", getAppId());
            instanceIntent.putExtra("canCreateNewAFO", false);
        }
        final TaskStackBuilder backStack = TaskStackBuilder.create(context);
        // Back navigation runs in reverse: from the tracking screen to the application home, then
        // to home and any parents declared for it.
        backStack.addNextIntentWithParentStack(applicationHomeIntent);
        backStack.addNextIntent(instanceListIntent);
        if (instanceIntent != null) {
            backStack.addNextIntent(instanceIntent);
        }

        // Android 12 and later reject a PendingIntent without a mutability flag, hence
        // FLAG_IMMUTABLE on those versions.
        final int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Using the notification id as the request code keeps a separate PendingIntent per
        // notification, so two rejections do not share extras.
        PendingIntent pendingIntentWithBackStack = backStack.getPendingIntent(getNotificationId(), flag);

        // Same channel id as the assigned-task and tracking notifications, so one user setting
        // governs all of them; re-creating the channel keeps that setting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("com.axonator.channel.NEW_TASK", "New tasks", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Subscribe to new task notifications");
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "com.axonator.channel.NEW_TASK");
        notiBuilder.setSmallIcon(2131230977);
        notiBuilder.setContentTitle(getTitle());
        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentText(getDescription());
        decorate(notiBuilder);

        // Reads the field directly; a failed load returns null and leaves out the large icon.
        notiBuilder.setLargeIcon(loadLargeIcon(iconUrl));
        notiBuilder.setContentIntent(pendingIntentWithBackStack);
        notiBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);


        // Null and "" both skip the sub text; a value X gives "Rejected by X".
        if (!TextUtils.isEmpty(getAssignedBy())) {
            String assignedBy = getAssignedBy();
            notiBuilder.setSubText(String.format("Rejected by %s", assignedBy));
        }
        // Posted without a tag, so ClearNotificationsNotification can cancel it by id alone.
        notificationManager.notify(getNotificationId(), notiBuilder.build());
    }
}
