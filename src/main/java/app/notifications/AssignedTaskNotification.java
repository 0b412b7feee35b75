/*
 * Builds and posts a high-importance notification for a newly assigned task, or opens the same
 * screens directly without posting. Both paths use buildBackStack, which stacks three screens: the
 * home screen, the application home for the current app id, and the tracking screen for the
 * tracking Foid. A tap on the notification and a call to display() therefore land on the same
 * screen with the same back navigation. The base class's show() runs the empty beforeShow() and
 * then postNotification(), which wraps that stack in a PendingIntent keyed by the notification id.
 * All setters must be called before show() or display(), because both read the fields at that
 * moment.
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
import com.zalretix.Utilities.audiorecorder.Axonator;

public class AssignedTaskNotification extends BaseNotification {
    /**
     * Passed as is to FinalAFOTabActivity.createIntent, even when null or empty, so the tracking
     * screen is stacked in every case.
     */
    private String trackingFoid;
    private String iconUrl;
    private String assignedBy;
    private String ownerName;
    private String sender;
    private String subtitle;

    public TaskStackBuilder buildBackStack(Context context) {
        // The root intent clears the task, so the stack built below starts from the home screen
        // rather than on top of screens already open.
        Intent appHome = new Intent(context, ActHome.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The application home gets the app id as an extra so it opens the matching app; CLEAR_TOP
        // reuses an instance already in the stack instead of adding a duplicate.
        Intent applicationHomeIntent = new Intent(context, ActAppHome.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.axonator.extras.APP_ID", getAppId());

        Intent trackingIntent = FinalAFOTabActivity.createIntent(context, getAppId(), getTrackingFoid());
        TaskStackBuilder backStack = TaskStackBuilder.create(context);
        // addNextIntentWithParentStack also inserts any parent activities declared for ActHome,
        // and the next two intents go on top in order. Back from the tracking screen returns to
        // the application home, then to home.
        backStack.addNextIntentWithParentStack(appHome);
        backStack.addNextIntent(applicationHomeIntent);
        backStack.addNextIntent(trackingIntent);
        return backStack;
    }

    @Override
    protected void postNotification() {
        // Builds from the context returned by the static getContext() call, not from the field, so
        // a screen set through attach() is not used for posting.
        Context context = Axonator.getContext();
        final TaskStackBuilder backStack = buildBackStack(context);
        // From Android 12 (API S) a PendingIntent must state its mutability or creation fails,
        // hence FLAG_IMMUTABLE there; FLAG_UPDATE_CURRENT refreshes the extras of a matching
        // PendingIntent.
        final int flag = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT :
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // The notification id doubles as the request code, so each notification keeps its own
        // PendingIntent and a later post cannot overwrite the extras behind an earlier one.
        PendingIntent pendingIntentWithBackStack = backStack.getPendingIntent(getNotificationId(), flag);

        // Channels exist only from Android 8 (API O). Creating a channel that already exists only
        // updates its name and description and keeps the user's settings, so this runs on every
        // post.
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
        // decorate() fills the custom layout from the current title and description, so it must
        // run after both are set on this object.
        decorate(menuNotificationBuilder);

        // The icon loads synchronously on this thread; if loading fails, loadLargeIcon returns
        // null and the notification is posted without a large icon.
        menuNotificationBuilder.setLargeIcon(loadLargeIcon(getIconUrl()));
        menuNotificationBuilder.setContentIntent(pendingIntentWithBackStack);
        menuNotificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND);

        // TextUtils.isEmpty treats null and "" alike, so the sub text appears only for a real
        // assigner; a value X gives "Assigned by X".
        if (!TextUtils.isEmpty(getAssignedBy())) {
            String assignedBy = getAssignedBy();
            menuNotificationBuilder.setSubText("Assigned by " + assignedBy);
        }

        menuNotificationBuilder.setChannelId("com.axonator.channel.NEW_TASK");
        // Posted without a tag, so cancelNotification needs a null tag and this id, and
        // ClearNotificationsNotification's cancel(int) matches it by id alone.
        notificationManager.notify(getNotificationId(), menuNotificationBuilder.build());


    }


    /**
     * The base constructor keeps this context and fetches the NotificationManager that
     * postNotification uses.
     */
    public AssignedTaskNotification(Context context) {
        super(context);
    }

    /**
     * Binds the notification to the screen that received the tapped push, so display() starts
     * the back stack from there instead of posting a system notification.
     */
    public AssignedTaskNotification attach(Context context) {
        // Returns this so a caller can chain attach(screen).display().
        this.context = context;
        return this;
    }

    /**
     * Opens the task at once: home, application home, then the tracking screen, as the posted
     * notification would on a tap.
     */
    public void display() {
        // Starts every stacked screen at once on the current context; without an attach() call,
        // that is the context given to the constructor.
        buildBackStack(context).startActivities();
    }

    @Override
    protected void beforeShow() {
    }

    @Override
    public void setNumericId(String numericId) {
        this.numericId = numericId;
    }

    public String getTrackingFoid() {
        return trackingFoid;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAssignedBy() {
        return assignedBy;
    }

    public void setAssignedBy(String assignedBy) {
        this.assignedBy = assignedBy;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setTrackingFoid(String trackingFoid) {
        this.trackingFoid = trackingFoid;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
