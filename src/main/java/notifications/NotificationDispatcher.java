/*
 * Routes a notification's JSON payload by its notification_type field to the activity that handles
 * it, passing the app id as an extra. Deletion and update open the app home screen on top of the
 * home screen through TaskStackBuilder. Clear-data first records a notification through
 * NotificationCreator when the app is stored locally, then opens home. Publish events open home
 * with a sync request. Types that match no case do nothing.
 */
package notifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.TaskStackBuilder;

import com.zalretix.Acts.ActAppHome;
import com.zalretix.Acts.ActHome;

import org.json.JSONObject;

import app.db2.DataStore;
import app.model.FormSummary;

/**
 * Opens the screen that matches the type of a received notification.
 */
public class NotificationDispatcher {

    public static void dispatch(Context context, JSONObject data) {
        // A payload without this key matches no case, so nothing opens.
        String type = data.optString("notification_type");
        switch (type) {
            case "app_deleted":
                deleteAppNotification(context, data);
                break;

            case "app_updated":
                updatedNotification(context, data);
                break;

            case "app_published":
            case "app_published_for_test":
                publishedNotification(context);
                break;

            case "app_data_clear":
                clearAppData(context, data);
                break;
        }
    }

    private static void clearAppData(Context context, JSONObject data) {
        // A missing or non-numeric app_id becomes 0, and 0 is still passed on as the extra.
        int appId = data.optInt("app_id", 0);
        if (FormSummary.isStoredLocally(appId)) {
            DataStore dataStore = new DataStore(context);
            dataStore.useHelper();
            FormSummary form = dataStore.findForm(appId);
            // The store is reset before notifyClearData, which opens its own DataStore.
            dataStore.reset();
            if (form != null) {
                new NotificationCreator(context).notifyClearData(form);
            }
        }

        Intent intent = new Intent(context, ActHome.class);
        intent.setAction("com.axonator.actions.HANDLE_APP_DATA_CLEAR_NOTIFICATION");
        intent.putExtra("com.axonator.extras.APP_ID", appId);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // addNextIntentWithParentStack also adds the parent activities declared for ActHome in the
        // manifest, so back navigation follows that hierarchy.
        TaskStackBuilder.create(context).addNextIntentWithParentStack(intent).startActivities();
    }

    private static void deleteAppNotification(Context context, JSONObject data) {
        int appId = data.optInt("app_id", 0);
        Intent parentIntent = new Intent(context, ActHome.class);
        Intent intent = new Intent(context, ActAppHome.class);
        intent.setAction("com.axonator.actions.HANDLE_APP_DELETE_NOTIFICATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.axonator.extras.APP_ID", appId);
        // The app home screen ends up on top of the home screen and its declared parents, so back
        // returns to home.
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(parentIntent)
                .addNextIntent(intent)
                .startActivities();
    }

    private static void publishedNotification(Context context) {
        Intent intent = new Intent(context, ActHome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // No task stack is built here; this one extra is the only data passed.
        intent.putExtra("com.axonator.extras.SYNC_NOW", true);
        context.startActivity(intent);
    }

    private static void updatedNotification(Context context, JSONObject data) {
        Intent homeIntent = new Intent(context, ActHome.class);
        // Despite its name, this intent is the top of the stack, and the home intent sits beneath
        // it.
        Intent parentIntent = new Intent(context, ActAppHome.class);
        parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        parentIntent.setAction("com.axonator.actions.HANDLE_APP_UPDATE_NOTIFICATION");
        parentIntent.putExtra("com.axonator.extras.APP_ID", data.optInt("app_id", 0));
        TaskStackBuilder.create(context)
                .addNextIntentWithParentStack(homeIntent)
                .addNextIntent(parentIntent)
                .startActivities();
    }
}
