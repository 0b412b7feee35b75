/*
 * Reacts to broadcast notifications by adjusting stored task counts and then calling an
 * overridable hook for the notification's group. onReceive is final, so subclasses can change
 * behaviour only through the empty protected hooks, and each count update runs before its group's
 * hook.
 */
package app.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.notifications.BaseNotification;
import app.notifications.CancelTaskNotification;
import app.notifications.TaskAssignedNotification;
import app.notifications.NewTaskNotification;
import app.notifications.RejectedNotification;

import app.db2.DataStore;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent i) {

        if ("com.axonator.actions.NOTIFICATION_RECEIVED".equals(i.getAction())) {
            // Each delivery opens its own DataStore and resets it after the switch.
            DataStore dataStore = new DataStore(context);
            dataStore.useHelper();

            BaseNotification n = (BaseNotification) i.getSerializableExtra("com.axonator.extras.NOTIFICATION");
            // The switch keys on the group key set by fillCommonFields, which equals the
            // notification type except for test publications.
            String groupKey = n.getGroupKey();

            // Types with no case here, such as app_updated, app_deleted or unknown ones, only open
            // and reset the store.
            switch (groupKey) {

                case "cancel_task" :
                    // The cast relies on the factory building a CancelTaskNotification for
                    // cancel_task. Its AfoId holds the payload's afid, parsed here as the id whose
                    // count drops by 1, and a non-numeric afid throws before the hook and reset
                    // run.
                    dataStore.decrementTaskCount(Integer.parseInt(((CancelTaskNotification) n).getAfoId()), 1);
                    onCancelTask(i);
                    break;
                // Rejected and newly assigned tasks each add 1 to the count for their afid.
                case "rejected_task" :
                    dataStore.incrementTaskCount(Integer.parseInt(((RejectedNotification) n).getTrackingFoid()), 1);
                    onFormTask(i);
                    break;
                case "assign_task" :
                    dataStore.incrementTaskCount(Integer.parseInt(((NewTaskNotification) n).getTrackingFoid()), 1);
                    onFormTask(i);
                    break;
                case "assign_task_fill_form" :
                case "fill_form" :
                    onFormTask(i);
                    break;
                case "assign_task_fill_form_completed" :
                    // A completed fill-form assignment lowers the count for its afid by 1.
                    dataStore.decrementTaskCount(Integer.parseInt(((TaskAssignedNotification) n).getTrackingFoid()), 1);
                    onAssignTaskFillFormCompleted(i);
                    break;
                // Picking and releasing a task share one hook and leave the counts unchanged.
                case "pick_task": onTaskReleased(i);
                    break;
                case "release_task": onTaskReleased(i);
                    break;
                case "removedFromApp" :
                    onRemovedFromApp(i);
                    break;
                case "addedToApp" :
                    onAddedToApp(i);
                    break;
                case "app_published_for_test" :
                case "app_published" :
                    onAppPublished();
                    break;
                case "app_data_clear" :
                    onAppDataClear();
                    break;
                case "workflow_permissions_changed" :
                    onWorkflowPermissionsChanged(i);
                    break;
            }

            dataStore.reset();
        }
    }

    /**
     * Default no-op hooks; subclasses override the ones they need.
     */
    protected void onCancelTask(Intent intent) {}
    protected void onAssignTaskFillFormCompleted(Intent intent) {}
    protected void onFormTask(Intent intent) {}
    protected void onAppDataClear() {}
    protected void onAppPublished() {}
    protected void onAddedToApp(Intent intent) {}
    protected void onRemovedFromApp(Intent intent) {}
    protected void onWorkflowPermissionsChanged(Intent intent) {}
    protected void onTaskReleased(Intent msg) {
    }
}
