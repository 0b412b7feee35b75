/*
 * Turns a push payload into a notification object and decides when to show it. Publish events are
 * shown at once. Assigned-task notifications are shown only after TaskRunner loads the task. All
 * others are shown immediately. Every display goes through the caller's predicate, which decides
 * whether the notification is shown and broadcast.
 */
package notifications;

import android.content.Context;
import android.util.Log;

import java.util.Map;

import app.notification.JsonNotificationFactory;
import app.notification.NotificationBroadcaster;
import app.notifications.AssignedTaskNotification;
import app.notifications.BaseNotification;
import app.task.Result;
import app.task.TaskRunner;
import androidx.core.util.Predicate;

import org.json.JSONObject;

public class NotificationProcessor {

    public void process(Context context, Map<String, String> payload, Predicate<BaseNotification> whenNeeded) {
        BaseNotification notification = parseNotification(context, payload);
        // Silent pushes build no notification: there is nothing to show or broadcast.
        if (notification == null) {
            return;
        }
        // Checked before tryFetchAttachments, so these two group keys never start a task load.
        if ("app_published".equals(notification.getGroupKey()) || "app_published_for_test".equals(notification.getGroupKey())) {
            displayNotification(context, notification, whenNeeded);
            return;
        }
        // A true result means display moves to the load callback, so it must not also happen here.
        if (!tryFetchAttachments(context, notification, whenNeeded)) {
            displayNotification(context, notification, whenNeeded);
        }
    }

    private boolean tryFetchAttachments(Context context, BaseNotification notification, Predicate<BaseNotification> whenNeeded) {
        TaskRunner taskRunner = new TaskRunner(context);

        if (notification instanceof AssignedTaskNotification) {
            taskRunner.loadTask((AssignedTaskNotification) notification, result -> {
                onFetched(context, notification, whenNeeded, result);
            });
            return true;
        }
        return false;
    }

    /**
     * The load result is not consulted; the notification is shown the same way whatever the result
     * holds.
     */
    private void onFetched(Context context, BaseNotification notification, Predicate<BaseNotification> whenNeeded, Result result) {
        displayNotification(context, notification, whenNeeded);
    }

    private BaseNotification parseNotification(Context context, Map<String, String> payload) {
        // Each payload entry becomes a string-valued JSON property.
        JSONObject data = new JSONObject(payload);
        Log.d("NotificationProcessor", "Notification Received with content:" + data);
        return new JsonNotificationFactory(context, data).create();
    }

    private void displayNotification(Context context, BaseNotification notification, Predicate<BaseNotification> whenNeeded) {
        // Showing and broadcasting both depend on the predicate; a false result drops the
        // notification without any output apart from the earlier parse log.
        if (whenNeeded.test(notification)) {
            notification.show();
            NotificationBroadcaster.getInstance(context).post(notification);
            Log.d("NotificationProcessor", "notification Type:" + notification.getGroupKey() + " Displayed");
        }
    }
}
