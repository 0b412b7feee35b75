/*
 * Posts a new-task notification whose tap rebuilds a back stack of ActHome and ActAppHome for the
 * app. When a tracking foid is given, FinalAFOTabActivity goes on top for it, with canCreateNewAFO
 * false. The assigner, if set, shows as sub text. beforeShow does nothing. postNotification reads
 * the subtitle, assigner and tracking foid, so they are set first, and it posts without a tag, so
 * only the id decides replacement.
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

public class NewTaskNotification extends BaseNotification {
    private String subtitle, detail, assignedBy, source, trackingFoid, taskId, creator;

    @Override
    protected void beforeShow() {
    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActHome.class);
        Intent appIntent = new Intent(context, ActAppHome.class);
        appIntent.putExtra("com.axonator.extras.APP_ID", getAppId());
        Intent afoIntent;
        // The tracking foid is put as a string and the app id as the plain getAppId() value, with
        // no parsing, unlike the AFO id in CancelTaskNotification.
        if (!AppUtils2.isBlank(getTrackingFoid())) {
            afoIntent = new Intent(context, FinalAFOTabActivity.class);
            afoIntent.putExtra("PUSH_NOTIFICATION_TrackingFOID", getTrackingFoid());
            afoIntent.putExtra("currentAppID", getAppId());
            afoIntent.putExtra("canCreateNewAFO", false);
        } else {
            afoIntent = null;
        }
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // When present, the AFO screen is pushed last, so it is what the tap shows, with
        // ActAppHome and ActHome behind it for back navigation.
        taskStackBuilder.addNextIntentWithParentStack(notificationIntent);
        taskStackBuilder.addNextIntent(appIntent);

        // Add target intent only if one is provided
        if (afoIntent != null)
            taskStackBuilder.addNextIntent(afoIntent);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        // Using the notification id as request code keeps PendingIntents apart for notifications
        // with different ids, so one task's extras are not overwritten by another's.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(
            getNotificationId(),
            intentFlags
        );

        // TaskAssignedNotification creates the same channel id with the same name, so both kinds
        // share one channel and one user setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.axonator.channel.NEW_TASK";
            CharSequence name = "New tasks";
            String description = "Subscribe to new task notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "com.axonator.channel.NEW_TASK");
        nb.setSmallIcon(2131230977); // status bar icon resource
        nb.setContentTitle(getTitle());
        nb.setAutoCancel(true);
        nb.setContentText(getDescription());
        decorate(nb);
        nb.setLargeIcon(loadLargeIcon(getSubtitle()));
        nb.setContentIntent(pendingIntent);
        nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        // TextUtils.isEmpty is true for null and "", so sub text appears only for a real value:
        // "QA team" gives "Assigned by QA team".
        if (!TextUtils.isEmpty(getAssignedBy()))
            nb.setSubText("Assigned by " + getAssignedBy());
        nb.setChannelId("com.axonator.channel.NEW_TASK");
        notificationManager.notify(getNotificationId(), nb.build());
    }

    public NewTaskNotification(Context context) {
        super(context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getAssignedBy() {
        return assignedBy;
    }

    public void setAssignedBy(String assignedBy) {
        this.assignedBy = assignedBy;
    }

    @Override
    public void setNumericId(String numericId) {
        // Stores the value straight into the inherited numericId field.
        this.numericId = numericId;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTrackingFoid() {
        return trackingFoid;
    }

    public void setTrackingFoid(String trackingFoid) {
        this.trackingFoid = trackingFoid;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }
}
