/*
 * Handles an app delete event. beforeShow looks up the app's form summary with no local storage
 * check and passes a found summary to NotificationCreator. postNotification builds a tap action
 * that opens a synthetic back stack, with ActAppHome for the app on top and ActHome with its
 * declared parents beneath it. It then posts the notification on the delete channel under the
 * group key and getNotificationId().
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

import app.db2.DataStore;
import app.model.FormSummary;
import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActHome;
import notifications.NotificationCreator;

public class AppDeleteNotification extends BaseNotification {
    private String subtitle;

    @Override
    protected void beforeShow() {
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        // The store is prepared by useHelper and reset right after findForm; a null result skips
        // the NotificationCreator call and nothing else happens.
        FormSummary formSummary = dataStore.findForm(appId);
        dataStore.reset();
        // Create a notification for app delete
        if (formSummary != null)
            new NotificationCreator(context).notifyAppDeleted(formSummary);
    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActHome.class);
        // appIntent is pushed last, so it is the activity the tap shows, and back from it returns
        // to ActHome.
        Intent appIntent = new Intent(context, ActAppHome.class);
        appIntent.setAction("com.axonator.actions.HANDLE_APP_DELETE_NOTIFICATION");
        appIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        appIntent.putExtra("com.axonator.extras.APP_ID", getAppId());
        TaskStackBuilder taskStackBuilder = TaskStackBuilder
            .create(context);
        taskStackBuilder
            .addNextIntentWithParentStack(notificationIntent)
            .addNextIntent(appIntent);

        // The stack builder object will contain an artificial back stack for the
        // started Activity.
        // This ensures that navigating backward from the Activity leads out of
        // your app to the Home screen.
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        // The notification id doubles as request code, so delete notifications with different ids
        // get distinct PendingIntents and UPDATE_CURRENT does not overwrite one app id extra with
        // another.
        PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(
            getNotificationId(),
            intentFlags
        );

        // Re-creating an existing channel id does not reset an importance the user has changed;
        // only the name and description are updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.axonator.channel.APP_DELETE";
            CharSequence name = "Application delete";
            String description = "Subscribe to application delete notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "com.axonator.channel.APP_DELETE");
        nb.setSmallIcon(2131230977); // status bar icon resource
        nb.setContentTitle(getTitle());
        nb.setAutoCancel(true);
        nb.setContentText(getDescription());
        decorate(nb);
        nb.setLargeIcon(loadLargeIcon(getSubtitle()));
        nb.setContentIntent(pendingIntent);
        nb.setChannelId("com.axonator.channel.APP_DELETE");
        nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        notificationManager.notify(getGroupKey(), getNotificationId(), nb.build());
    }

    public AppDeleteNotification(Context context) {
        super(context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
