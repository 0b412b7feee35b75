/*
 * Reports sync results as system notifications, used while the app is in the background. The
 * constructor registers the sync channel on Android 8 and later. Each report then builds a
 * notification on that channel, picks success or failure from the Options enabled flag, and posts
 * it under a fixed tag and id per kind. Failure notifications carry a retry action that restarts
 * SyncService for just that kind, plus a report-by-email action after repeated failures.
 * Successful ones show the Options label and open ActHome when tapped.
 */
package app.sync3;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.model.UserSession;
import app.prefs.SysPrefs;
import app.settings.Options;
import app.util.DeviceIdentity;

import com.zalretix.Acts.ActHome;
import com.zalretix.Sync.SyncService;
import com.zalretix.Utilities.audiorecorder.Axonator;
import com.zalretix.digitalclipboard.R;

import java.util.UUID;

public class NotificationSyncNotifier implements SyncNotifier {
    private NotificationManager notificationManager;
    private String channelId = "com.axonator.channel.SYNC_STATUS";
    /**
     * SysPrefs supplies the failure counts that decide whether the report action is added.
     */
    private SysPrefs syncStats = new SysPrefs(Axonator.getContext());
    private Context context;

    public NotificationSyncNotifier() {
        context = Axonator.getContext();
        // The manager is kept for channel registration and for every notify call.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8, and creating one with an existing id does not
        // duplicate it, so each new instance re-registers the same channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            CharSequence name = "Sync status";
            String description = "Subscribe to sync notifications";
            // On Android 8 and later the channel's importance, not the builder's priority,
            // controls how prominently these notifications show.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);

        }
    }

    @Override
    public void reportDataSync(Options data) {
        if (data.enabled) {
            showDataSyncSucceeded(data);
        } else {
            showDataSyncFailed(data);
        }
    }

    @Override
    public void reportAppSync(Options apps, Options errors) {
        if (apps.enabled) {
            showAppSyncSucceeded(apps);
        } else {
            showAppSyncFailed(apps);
        }
    }

    /**
     * Adds a button that opens an email chooser prefilled with user name, email, device identifier
     * and errors.label.
     */
    private void addReportAction(NotificationCompat.Builder notification, Options errors) {
        // ACTION_SENDTO with a mailto: URI limits the chooser to email apps, and the random UUID
        // in the subject makes each report's subject distinct.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "techsupport@mail.example"}); // recipients
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Sync Issue #" + UUID.randomUUID().toString());

        UserSession userSession = UserSession.getInstance(Axonator.getContext());

        emailIntent.putExtra(Intent.EXTRA_TEXT,  " User Name:" + userSession.getUsername() + " \n Email:"+ userSession.getEmail() + " \n Identifier:"+ DeviceIdentity.getIdentifier(Axonator.getContext()) + "\n  ------------------------------------------------------" +"\n Details:\n " + errors.label + " \n -------------------------------------------------------");

        emailIntent.setData(Uri.parse("mailto:"));
        Intent intent = Intent.createChooser(emailIntent, "Report vai");
        int PENDING_INTENT_FLAG = PendingIntent.FLAG_UPDATE_CURRENT;
        int totalIntentBits = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // From Android 12 every PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added there; earlier versions get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PENDING_INTENT_FLAG = totalIntentBits;
        }
        // Request code 22 keeps this PendingIntent apart from the retry (1, 2) and content (0)
        // ones.
        PendingIntent reportIntent = PendingIntent.getActivity(context, 22, intent, PENDING_INTENT_FLAG );
        notification.addAction(R.drawable.ic_report_problem, "Report", reportIntent);
    }

    private void addRetryAppsAction(NotificationCompat.Builder notification) {
        Intent intent = new Intent(context, SyncService.class);
        // These extras make SyncService redo app sync only; the data retry below sets the opposite
        // pair.
        intent.putExtra("com.axonator.extras,SHOULD_SYNC_APPS", true);
        intent.putExtra("com.axonator.extras,SHOULD_SYNC_DATA", false);
        int totalIntentBits = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            totalIntentBits = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Both retry intents target SyncService and differ only in extras, which PendingIntent
        // matching ignores. The distinct request codes 1 and 2 stop FLAG_UPDATE_CURRENT from
        // overwriting one retry's extras with the other's.
        PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, totalIntentBits);

        notification.addAction(R.drawable.ic_retry, "Try Again", pendingIntent);
    }

    private void addRetryDataAction(NotificationCompat.Builder notification) {
        Intent intent = new Intent(context, SyncService.class);
        intent.putExtra("com.axonator.extras,SHOULD_SYNC_APPS", false);
        intent.putExtra("com.axonator.extras,SHOULD_SYNC_DATA", true);
        int totalIntentBits = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            totalIntentBits = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getService(context, 2, intent, totalIntentBits);

        notification.addAction(R.drawable.ic_retry, "Try Again", pendingIntent);
    }

    private void showAppSyncFailed(Options errors) {
        Intent contentIntent = new Intent(context, ActHome.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int totalIntentBits = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            totalIntentBits = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // The three content intents share request code 0 and all target ActHome, so with
        // FLAG_UPDATE_CURRENT whichever was built last supplies the extras for all of them.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, totalIntentBits);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setSmallIcon(2131230977); // status bar icon
        // Auto-cancel removes the notification once the user taps it.
        notification.setAutoCancel(true);
        notification.setContentTitle("Application sync failed");
        notification.setContentText("Application not synced, please try again later");
        notification.setContentIntent(pendingIntent);
        // PRIORITY_HIGH matters only below Android 8, where no channel exists.
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setChannelId(channelId);
        // All four notifications share one group key so the system can bundle them.
        notification.setGroup("com.axonator.SYNC_STATUS");
        addRetryAppsAction(notification);

        // The report action appears only once the stored app-sync failure count exceeds 3, that is
        // from 4 counted failures.
        if (syncStats.getFailCountAppSync() > 3) {
            addReportAction(notification, errors);
        }

        // The fixed tag and id make each new app-sync notification, failed or successful, replace
        // the previous one; data sync uses its own tag and id, so the two kinds coexist.
        notificationManager.notify("appSync",-1, notification.build());
    }

    /**
     * options.label becomes the notification body.
     */
    private void showAppSyncSucceeded(Options options) {
        String message = options.label;

        Intent contentIntent = new Intent(context, ActHome.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extra set to false goes to ActHome when the notification is tapped.
        contentIntent.putExtra("com.axonator.extras.SYNC_NOW", false);
        int totalIntentBits = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            totalIntentBits = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, totalIntentBits);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setSmallIcon(2131230977); // status bar icon
        notification.setAutoCancel(true);
        notification.setContentTitle("Applications synced successfully");
        notification.setContentText(message);
        notification.setContentIntent(pendingIntent);
        notification.setGroup("com.axonator.SYNC_STATUS");
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setChannelId(channelId);

        notificationManager.notify("appSync",-1, notification.build());

    }

    private void showDataSyncFailed(Options options) {
        // Unlike the other three, this builder sets no content intent.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setSmallIcon(2131230977); // status bar icon
        notification.setAutoCancel(true);
        notification.setContentTitle("Data sync failed");
        notification.setContentText("Data not synced, please try again later");
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);
        notification.setGroup("com.axonator.SYNC_STATUS");
        notification.setChannelId(channelId);
        addRetryDataAction(notification);

        // Same rule as for app sync, using the data-sync failure count.
        if (syncStats.getFailCountDataSync() > 3) {
            addReportAction(notification, options);
        }

        notificationManager.notify("dataSync",-2, notification.build());
    }

    /**
     * options.label becomes the body. A tap opens ActHome with SYNC_NOW false.
     */
    private void showDataSyncSucceeded(Options options) {
        String message = options.label;

        Intent contentIntent = new Intent(context, ActHome.class);
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        contentIntent.putExtra("com.axonator.extras.SYNC_NOW", false);
        int totalIntentBits = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            totalIntentBits = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent, totalIntentBits);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setSmallIcon(2131230977); // status bar icon
        notification.setAutoCancel(true);
        notification.setContentTitle("Data synced successfully");
        notification.setContentText(message);
        notification.setContentIntent(pendingIntent);
        notification.setChannelId(channelId);
        notification.setGroup("com.axonator.SYNC_STATUS");
        notification.setPriority(NotificationCompat.PRIORITY_HIGH);

        // Shares the data-sync tag and id with the failure notification, so a success replaces an
        // earlier failure.
        notificationManager.notify("dataSync",-2, notification.build());
    }
}
