/*
 * Posts a cancelled-task notification whose tap rebuilds a back stack: ActHome, then ActAppHome
 * for the app. When an AFO id is set, FinalAFOTabActivity goes on top with that AFO id and
 * canCreateNewAFO false. beforeShow does nothing. The subtitle feeds the large icon and the AFO id
 * decides the stack depth. The notification is posted without a tag.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActHome;
import com.zalretix.Acts.FinalAFOTabActivity;
import app.util.AppUtils2;

public class CancelTaskNotification extends BaseNotification {
    private String subtitle, extraText, appName, taskId, afoId;

    @Override
    protected void beforeShow() {

    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActHome.class);
        Intent appIntent = new Intent(context, ActAppHome.class);
        appIntent.putExtra("com.axonator.extras.APP_ID", getAppId());
        Intent afoIntent;
        // Integer.valueOf needs decimal integer text: "15" becomes 15, while "x15" throws
        // NumberFormatException before anything is posted.
        if (!AppUtils2.isBlank(getAfoId())) {
            afoIntent = new Intent(context, FinalAFOTabActivity.class);
            afoIntent.putExtra("currentAFOID", Integer.valueOf(getAfoId()));
            afoIntent.putExtra("currentAppID", Integer.valueOf(getAppId()));
            afoIntent.putExtra("canCreateNewAFO", false);
        } else {
            afoIntent = null;
        }
        // The stack order is ActHome's declared parents, ActHome, ActAppHome, then the AFO screen
        // if there is one; the tap shows the top activity and back walks down.
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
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
        // The notification id as request code keeps PendingIntents apart for cancel notifications
        // with different ids, so UPDATE_CURRENT does not swap one task's extras into another.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(
            getNotificationId(),
            intentFlags
        );

        // Channels exist only on Android O and later; earlier versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.axonator.channel.CANCEL_TASK";
            CharSequence name = "Cancel tasks";
            String description = "Subscribe to cancel task notifications";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "com.axonator.channel.CANCEL_TASK");
        nb.setSmallIcon(2131230977); // status bar icon resource
        nb.setContentTitle(getTitle());
        nb.setAutoCancel(true);
        nb.setContentText(getDescription());
        decorate(nb);
        nb.setLargeIcon(loadLargeIcon(getSubtitle()));
        nb.setContentIntent(pendingIntent);
        nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        nb.setChannelId("com.axonator.channel.CANCEL_TASK");
        // Posted with no tag, so only another untagged notification with the same id replaces it.
        notificationManager.notify(getNotificationId(), nb.build());
    }

    public CancelTaskNotification(Context context) {
        super(context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAfoId() {
        return afoId;
    }

    /**
     * A null or blank AFO id, as judged by AppUtils2.isBlank, leaves the stack at ActHome and
     * ActAppHome.
     */
    public void setAfoId(String afoId) {
        this.afoId = afoId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
