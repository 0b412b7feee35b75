/*
 * Handles an app update event for one app. beforeShow looks up the app's form summary, with no
 * local storage check, and passes a found summary to NotificationCreator. postNotification posts a
 * notification on the update channel whose tap opens ActAppHome directly, carrying the app id and
 * a dedicated action. The app id serves both as the PendingIntent request code and as the
 * notification id.
 */
package app.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.db2.DataStore;
import app.model.FormSummary;
import com.zalretix.Acts.ActAppHome;
import notifications.NotificationCreator;

public class AppUpdateNotification extends BaseNotification {
    private String subtitle;

    @Override
    protected void beforeShow() {
        // The store is prepared by useHelper and reset straight after findForm, so it is held only
        // for the one lookup; a null summary skips the record.
        DataStore dataStore = new DataStore(context);
        dataStore.useHelper();
        FormSummary formSummary = dataStore.findForm(appId);
        dataStore.reset();
        // Create a notification for app update
        if (formSummary != null)
            new NotificationCreator(context).notifyAppUpdated(formSummary);
    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActAppHome.class);
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        // Setting an action makes this intent differ, by Intent.filterEquals, from ActAppHome
        // intents with other actions, so their PendingIntents are never merged.
        notificationIntent.setAction("com.axonator.actions.HANDLE_APP_UPDATE_NOTIFICATION");
        notificationIntent.putExtra("com.axonator.extras.APP_ID", getAppId());
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        // The app id is the request code, so each app's update notification keeps its own extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            getAppId(),
            notificationIntent,
            intentFlags
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.axonator.channel.APP_UPDATE";
            CharSequence name = "Application update";
            String description = "Subscribe to application update notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "com.axonator.channel.APP_UPDATE");
        nb.setSmallIcon(2131230977); // status bar icon resource
        nb.setContentTitle(getTitle());
        nb.setAutoCancel(true);
        nb.setContentText(getDescription());
        decorate(nb);
        nb.setLargeIcon(loadLargeIcon(getSubtitle()));
        nb.setContentIntent(pendingIntent);
        nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        nb.setChannelId("com.axonator.channel.APP_UPDATE");
        // With the app id as id, a second update for app 7 replaces the first app 7 notice under
        // the same group key, while the notice for app 8 stays shown.
        notificationManager.notify(getGroupKey(), getAppId(), nb.build());
    }

    public AppUpdateNotification(Context context) {
        super(context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
