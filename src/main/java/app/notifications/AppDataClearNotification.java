/*
 * Handles a data clear event for one app, identified by getAppId(). beforeShow looks up the app's
 * form summary only when FormSummary.isStoredLocally reports the app, passes a found summary to
 * NotificationCreator, and broadcasts the clear action in every case. postNotification posts a
 * notification on the clear channel whose tap opens ActHome with the app id.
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
import com.zalretix.Acts.ActHome;
import notifications.NotificationCreator;

public class AppDataClearNotification extends BaseNotification {
    private String subtitle;

    @Override
    protected void beforeShow() {
        // Apps not reported as stored locally skip the store lookup entirely, but the broadcast
        // below still goes out for them.
        if (FormSummary.isStoredLocally(getAppId())) {
            DataStore dataStore = new DataStore(context);
            // The store is prepared by useHelper before findForm and reset straight after it, so
            // it is held only for this single lookup; a null summary skips the record.
            dataStore.useHelper();
            FormSummary formSummary = dataStore.findForm(appId);
            dataStore.reset();
            // Create a notification for app clear data
            if (formSummary != null)
                new NotificationCreator(context).notifyClearData(formSummary);
        }
        sendBroadcast("com.axonator.actions.APP_CLEAR_DATA");
    }

    @Override
    protected void postNotification() {
        Intent notificationIntent = new Intent(context, ActHome.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running ActHome instead of stacking a new copy, and
        // delivers this intent to it.
        notificationIntent.addFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        notificationIntent.setAction("com.axonator.actions.HANDLE_APP_DATA_CLEAR_NOTIFICATION");
        notificationIntent.putExtra("com.axonator.extras.APP_ID", getAppId());
        // From Android S every PendingIntent must state its mutability, so IMMUTABLE is added
        // there; UPDATE_CURRENT replaces the extras of a matching earlier PendingIntent.
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            intentFlags |= PendingIntent.FLAG_IMMUTABLE;
        // The app id as request code gives each app its own PendingIntent, so each notification
        // keeps its own app id extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            getAppId(),
            notificationIntent,
            intentFlags
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "com.zalretix.digitalclipboard.channel.APP_DATA_CLEAR";
            CharSequence name = "Application Data Clear";
            String description = "Application data cleared";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);

            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, "com.zalretix.digitalclipboard.channel.APP_DATA_CLEAR");
        nb.setSmallIcon(2131230977); // status bar icon resource
        nb.setContentTitle(getTitle());
        nb.setAutoCancel(true);
        nb.setContentText(getDescription());
        nb.setLargeIcon(loadLargeIcon(getSubtitle()));
        nb.setContentIntent(pendingIntent);
        nb.setDefaults(NotificationCompat.DEFAULT_SOUND);
        nb.setChannelId("com.zalretix.digitalclipboard.channel.APP_DATA_CLEAR");
        // The app id is the notification id, so a newer clear notice for the same app under the
        // same group key replaces the older one, while other apps' notices stay.
        notificationManager.notify(getGroupKey(), getAppId(), nb.build());
    }

    public AppDataClearNotification(Context context) {
        super(context);
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }
}
